/*
 * Binds string data to the views under a container that carry a tag, using each tag's string form
 * as the key. The constructor walks the view tree once and keeps the tagged descendants. fill
 * replaces the stored map and rewrites every tagged TextView, set merges new entries and rewrites
 * only the matching views, and get() reads the current text back from the views. The static radio
 * helpers pick or report a RadioGroup choice by each button's hint, or its text when it has no
 * hint.
 */
package com.syrizo.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewTag {
    /**
     * Collected once in the constructor, so views added to the tree later are never filled or
     * read.
     */
    private ArrayList<View> mTagViews = new ArrayList<View>();
    /**
     * Holds the map given to the last fill plus entries merged by set; get(tag) reads from here,
     * not from the views.
     */
    private HashMap<String, String> data = new HashMap<String, String>();

    /**
     * 根据tag设置数据以及获取数据
     * @param view 容器视图
     */
    public ViewTag(View view) {
        if(view!=null){
            // With a null container the list stays empty, so fill, set and get() do nothing.
            this.mTagViews = getTagViews(view);
        }
    }

    public void fill(){
        fill(new HashMap<String, String>());
    }

    /**
     * 填入数据
     * @param jo jsonObject
     */
    public void fill(JSONObject jo){
        HashMap <String, String> hm=new HashMap<String, String>();
        if(jo!=null){
            for(String key:jo.keySet()){
                // Each JSON key becomes a tag, and its value is stored in string form via
                // getString.
                hm.put(key,jo.getString(key));
            }
        }
        fill(hm);
    }

    /**
     * 填入数据
     * @param ja jsonArray
     */
    public void fill(JSONArray ja){
        HashMap <String, String> hm=new HashMap<String, String>();
        if(ja!=null){
            for(int i=0;i<ja.size();i++){
                // The array index is used as the tag, so the element at index 0 fills the view
                // tagged "0".
                hm.put(String.valueOf(i),ja.getString(i));
            }
        }
        fill(hm);
    }

    /**
     * 填入数据
     * @param data 数据hashmap
     */
    public void fill(HashMap<String, String> data){
        // The given map is kept as is, so later set calls add their entries to the caller's own
        // map.
        this.data = (data==null)?new HashMap<String, String>():data;
        for (int i = 0; i <mTagViews.size(); i++) {
            View v=mTagViews.get(i);
            String tag=v.getTag().toString();
            // Button and EditText extend TextView, so tagged buttons and input fields also have
            // their text replaced.
            if(v instanceof TextView){
                TextView tv=(TextView)v;
                tv.setText(LocalSys.HtVal(this.data,tag));
            }
        }
    }
    /**
     * 更新数据到页面
     * @param data 数据
     */
    public void set(HashMap<String, String> data){
        this.data = this.data==null?new HashMap<String, String>():this.data;
        this.data.putAll(data);
        for (int i = 0; i <mTagViews.size(); i++) {
            View v=mTagViews.get(i);
            String tag=v.getTag().toString();
            // Views whose tag is not in the merged map keep their current text.
            if(this.data.containsKey(tag)){
                if(v instanceof TextView){
                    TextView tv=(TextView)v;
                    tv.setText(LocalSys.HtVal(this.data,tag));
                }
            }
        }
    }

    /**
     * 获取view中一个指定tag
     * @param tag 指定tag
     * @return 更新的数据
     */
    public String get(String tag){
        if(this.data.containsKey(tag)){
            return this.data.get(tag);
        }else return "";
    }

    /**
     * 获取已更新的所有数据
     * @return 更新的数据
     */
    public HashMap<String, String> get() {
        HashMap<String, String> data=new HashMap<String, String>();
        for (int i = 0; i <mTagViews.size(); i++) {
            View v=mTagViews.get(i);
            String tag=v.getTag().toString();
            if(v instanceof TextView){
                TextView tv=(TextView)v;
                // The view text is read, so user edits are included; if two views share a tag, the
                // later one in tree order wins.
                data.put(tag, tv.getText().toString());
            }
        }
        return data;
    }

    /**
     * 获取Radio已选择的值
     * @param v 容器为RadioGroup的视图
     * @return 选择结果
     */
    public static String getRadioVal(View v){
        if (v instanceof RadioGroup) {
            RadioGroup rg = (RadioGroup) v;
            for (int j = 0; j <rg.getChildCount(); j++) {
                if(rg.getChildAt(j) instanceof RadioButton){
                    RadioButton rb = (RadioButton) rg.getChildAt(j);
                    if(rb.isChecked()){
                        // The hint takes priority, so a button whose hint is "1" and whose text is
                        // "Yes" reports "1".
                        CharSequence label=(rb.getHint()==null)?rb.getText():rb.getHint();
                        return label.toString();
                    }
                }
            }
        }
        return "";
    }
    /**
     * 设置Radio的默认选择值
     * @param v 容器为RadioGroup的视图
     * @param val 值
     */
    public static void setRadioVal(View v,String val){
        if (v instanceof RadioGroup) {
            RadioGroup rg = (RadioGroup) v;
            for (int j = 0; j <rg.getChildCount(); j++) {
                if(rg.getChildAt(j) instanceof RadioButton){
                    RadioButton rb = (RadioButton) rg.getChildAt(j);
                    CharSequence label=(rb.getHint()==null)?rb.getText():rb.getHint();
                    // Every button is set, so a value that matches no label leaves the whole group
                    // unchecked.
                    rb.setChecked(label.toString().equals(val));
                }
            }
        }
    }

    /**
     * 获取所有设置过tag属性的视图结合
     * @param v 视图
     * @return 集合列表
     */
    protected ArrayList<View> getTagViews(View v) {
        ArrayList<View> tagViews=new ArrayList<View>();
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i=0; i<vg.getChildCount(); i++) {
                View vi = vg.getChildAt(i);
                // The container passed in is never added itself, and the search goes on into
                // tagged children as well.
                if(vi.getTag()!=null)tagViews.add(vi);
                tagViews.addAll(getTagViews(vi));
            }
        }
        return tagViews;
    }
}
