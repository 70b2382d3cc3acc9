/*
 * Handles shipping waybills out through a chosen carrier: the user picks a carrier from a
 * searchable popup, scans or types a waybill code, then saves a carrier number, state and remark
 * for it. The carrier list loads at startup through loadCarrier (TmOut/index, POST_LIST), and
 * selecting a carrier sets crid and clears any waybill shown. queryBill requires crid, parses the
 * code with LocalSys.ParseNo and posts TmOut/query with the current form fields. A successful
 * POST_DATA reply shows the waybill, sets tid and replaces the state spinner entries. Save posts
 * TmOut/save and, on success, clears tid and the info views; closing while tid is set asks for
 * confirmation first.
 */
package com.syrizo.tms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.adapter.JsonArrayAdapter;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.ViewTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OutActivity extends BaseActivity {

    private EditText mBaseCode
                    ,mOut_Crno,mOut_Remark;
    private Spinner mOut_Trid;
    private View mPopView;
    private TextView mTxtCarrier;

    /**
     * crid is the carrier picked in the popup and tid the waybill from the last successful query;
     * save is refused while either is empty, and a non-empty tid makes onClose ask before leaving.
     */
    private String crid,tid;
    private JsonArrayAdapter mPopAdapter;
    private ViewTag mTagInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_out);
        // Must run before loadCarrier, which reads the popup's Pop_key view and fills mPopAdapter.
        initView();
        setTitle("发货操作",true,"");

        //初始化启动加载承运商列表
        loadCarrier();
    }

    private void initView(){

        // The popup view is inflated once and kept; loadCarrier reads its search field, and the
        // POST_LIST handling shows it.
        mPopView= View.inflate(mContext,R.layout.pop_out,null);
        ListView popList=mPopView.findViewById(R.id.Pop_List);
        mPopAdapter=new JsonArrayAdapter(mContext,R.layout.xview_item_pop_out);
        mPopAdapter.setRefresh(true);
        popList.setAdapter(mPopAdapter);

        mTxtCarrier=findViewById(R.id.Txt_Carrier);
        mBaseCode=findViewById(R.id.Base_Barcode);
        mOut_Trid=findViewById(R.id.Out_trid);
        mOut_Crno=findViewById(R.id.Out_Crno);
        mOut_Remark=findViewById(R.id.Out_Remark);

        OnClickListener listener=new OnClickListener();
        mTxtCarrier.setOnClickListener(listener);
        findViewById(R.id.Txt_Save).setOnClickListener(listener);
        findViewById(R.id.Base_Return).setOnClickListener(listener);
        findViewById(R.id.Base_Action).setOnClickListener(listener);
        findViewById(R.id.Base_Query).setOnClickListener(listener);
        findViewById(R.id.Base_Photo).setOnClickListener(listener);
        mPopView.findViewById(R.id.Pop_Close).setOnClickListener(listener);
        mPopView.findViewById(R.id.Pop_Query).setOnClickListener(listener);

        // Tapping a carrier row hands that row's view to selCarrier, which reads crid and the name
        // from it.
        popList.setOnItemClickListener((parent, view, position, id) -> selCarrier(view));
        // Only the search IME action starts a query; any other action returns true.
        mBaseCode.setOnEditorActionListener((view,action,event)->{
            if(action== EditorInfo.IME_ACTION_SEARCH){
                queryBill(view.getText().toString());
                return false;
            }else{
                return true;
            }
        });
        mTagInfo=new ViewTag(findViewById(R.id.Info_Root));
    }

    /**
     * Clears the list first, then searches carriers with the popup's Pop_key text; the popup opens
     * when the POST_LIST reply arrives.
     */
    private void loadCarrier(){
        mPopAdapter.clear();
        LocalSys.showWaitingDialog(mContext,"加载承运商信息...");
        HashMap<String,String> param=new HashMap<>();
        param.put("key",((TextView)mPopView.findViewById(R.id.Pop_key)).getText().toString());
        ThreadPool.execute(new ThreadPost(this,"TmOut/index",param,POST_LIST));
    }

    private void selCarrier(View view){
        // Changing carrier clears the waybill fields shown under Info_Root and tid, so a waybill
        // is saved only under the carrier it was queried for.
        mTagInfo.fill();
        tid = "";
        hidePop();

        //取得所选中的承运商信息
        crid=((TextView)view.findViewById(R.id.Pop_crid)).getText().toString();
        // Only the carrier name is shown in Txt_Carrier; crid stays in the field for queryBill and
        // save.
        mTxtCarrier.setText(((TextView)view.findViewById(R.id.Pop_crname)).getText());
    }

    //用返回的列表填充发货状态下拉框
    private void setForm(JSONArray trls){
        // Each trls entry is added as its string form, in reply order; an empty array leaves the
        // spinner with no items.
        List<String> sp = new ArrayList<>();
        for(int i=0;i<trls.size();i++){
            sp.add(trls.getString(i));
        }
        ArrayAdapter<String> ad=new ArrayAdapter<>(this, R.layout.spinner_simple_item,sp);

        mOut_Trid.setAdapter(ad);
    }

    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.Base_Return:
                    onClose();
                    break;
                case R.id.Txt_Save://保存提交
                    if(TextUtils.isEmpty(tid)){//暂时没有保存的tid代表没有有效数据不能保存提交
                        ToolToast.error(mContext,"请先扫描查询运单",3000).show();
                        return;
                    }
                    // Checks run in order: waybill first, then carrier; the first one missing
                    // shows an error and stops.
                    if(TextUtils.isEmpty(crid)){
                        ToolToast.error(mContext,"请先选择承运商",3000).show();
                        return;
                    }
                    //构建提交数据格式

                    LocalSys.showWaitingDialog(mContext,"正在保存数据...");
                    HashMap<String,String> param=new HashMap<>();

                    // crno, state and remark are read from the form again here, so edits made
                    // after the query are included in the save.
                    param.put("tid",tid);
                    param.put("crid",crid);
                    param.put("crno",mOut_Crno.getText().toString());
                    // The spinner starts with the layout's states (@array/out_states) until
                    // setForm replaces them with a reply's "trls".
                    param.put("tr",mOut_Trid.getSelectedItem().toString());
                    param.put("remark",mOut_Remark.getText().toString());

                    // The reply comes back as POST_SAVE in onPostSuccess.
                    ThreadPool.execute(new ThreadPost(OutActivity.this,"TmOut/save",param,POST_SAVE));
                    break;
                case R.id.Base_Photo:
                    scanByCamera();
                    break;
                case R.id.Base_Query:
                    queryBill(mBaseCode.getText().toString());

                    break;
                case R.id.Txt_Carrier:
                    loadCarrier();
                    break;
                case R.id.Pop_Close:
                    hidePop();
                    break;
                case R.id.Pop_Query:
                    loadCarrier();
                    break;
                default:
                    break;
            }
        }
    }

    private void queryBill(String code){

        if(TextUtils.isEmpty(code)) return;
        // A carrier has to be chosen first, because crid is sent with every query.
        if(TextUtils.isEmpty(crid)){
            ToolToast.warning(mContext,"请先选择承运商",2000).show();
            return;
        }
        // ParseNo gives the base params for the code, or null when it cannot read it; the form
        // fields are then added to that same map.
        HashMap<String,String> params= LocalSys.ParseNo(code,true);
        if(params==null) {
            ToolToast.error(mContext,"无法识别的条码",3000).show();

            return;
        }
        LocalSys.showWaitingDialog(mContext,"查询中，请稍候...");
        params.put("crid",crid);
        params.put("crno",mOut_Crno.getText().toString());
        // Before any reply the spinner holds the layout's states (@array/out_states).
        params.put("tr",mOut_Trid.getSelectedItem().toString());
        params.put("remark",mOut_Remark.getText().toString());

        // The reply comes back as POST_DATA in onPostSuccess.
        ThreadPool.execute(new ThreadPost(OutActivity.this,"TmOut/query",params,POST_DATA));
    }

    //扫码成功后查询运单信息
    @Override
    public void onScanSuccess(String text) {
        // The scan result is queried directly; it is not copied into the barcode field first.
        queryBill(text);
    }

    @Override
    public void onClose() {
        // Only a loaded but unsaved waybill (tid set) triggers the confirmation; otherwise closing
        // goes straight to the base behaviour.
        if(!TextUtils.isEmpty(tid)) {
            DialogInterface.OnClickListener clkListener=(dialog,which)->{
                // The positive button carries the cancel label and only dismisses the dialog; the
                // negative button carries the confirm label and finishes the activity.
                if(which==DialogInterface.BUTTON_POSITIVE) {
                    dialog.cancel();
                }else if(which==DialogInterface.BUTTON_NEGATIVE){
                    finish();
                }
            };
            AlertDialog alertDialog= new AlertDialog.Builder(OutActivity.this)
                    .setTitle("提示")
                    .setIcon(R.drawable.icon_logo)
                    .setMessage("当前有未上传的数据，确定要退出？")
                    .setPositiveButton("取消",clkListener)
                    .setNegativeButton("确定",clkListener)
                    .create();
            alertDialog.show();
        }else{
            super.onClose();
        }
    }

    @Override
    public void onPostSuccess(Message msg) {
        super.onPostSuccess(msg);
        JSONObject rst=(JSONObject)msg.obj;

        switch (msg.what) {
            case POST_DATA: //得到扫描的运单信息
                String info=rst.getString("info");
                // On success, fills the info views, reads tid back from them and swaps the spinner
                // entries for data.trls; the toast falls back to a fixed text when info is empty.
                if(rst.getInteger("status")==1) {
                    JSONObject data = rst.getJSONObject("data");

                    mTagInfo.fill(data.getJSONObject("info"));
                    tid = mTagInfo.get("tid");
                    setForm(data.getJSONArray("trls"));

                    ToolToast.success(mContext,
                            TextUtils.isEmpty(info)?"成功发货，扫描运单继续":info,
                            3000).show();
                }else{
                    ToolToast.error(mContext,
                            TextUtils.isEmpty(info)?"查询失败":info,
                            3000).show();
                }
                break;
            case POST_SAVE:
                if (rst.getInteger("status") == 1) {
                    ToolToast.success(this,"成功更新外包信息",3000).show();

                    // Clearing tid after a save lets onClose exit without asking, and the next
                    // save requires a new query.
                    tid = "";
                    mTagInfo.fill();
                } else {
                    ToolToast.error(this,"操作失败：" + rst.getString("info"),3000).show();
                }
                break;

            case POST_LIST://得到承运商列表信息
                // showPop is called only while popup is null; when it is already set, a new search
                // result just refreshes the list in place.
                if(popup==null){
                    showPop(mTxtCarrier,mPopView);
                }
                mPopAdapter.setData(rst.getJSONArray("data"));
                mPopAdapter.notifyDataSetChanged();
                break;

        }
    }
}
