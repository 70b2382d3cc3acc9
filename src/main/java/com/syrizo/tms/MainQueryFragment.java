/*
 * Looks up one waybill from a scanned or typed code, shows its fields, and can show a payment QR
 * code for it. A code reaches queryBill from three places: the keyboard's search action, the query
 * button, or a camera scan (onScanSuccess, or LocalSys.Barcode read in onResume while isScaned is
 * true). queryBill parses the code with LocalSys.ParseNo and posts the result to TmInfo on the
 * thread pool. onPostSuccess fills the Info_Root views from the reply on status 1. The QR button
 * builds its link from LocalSys.ServerUrl and whatever text Query_bno holds, and refuses when that
 * text is empty.
 */
package com.syrizo.tms;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolDialog;
import com.syrizo.tools.ToolQrcode;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.ViewTag;

import java.util.HashMap;

public class MainQueryFragment extends BaseFragment {

    /**
     * Gate for onResume: while true, the next resume queries LocalSys.Barcode; onResume resets it
     * to false every time, whether or not a query ran.
     */
    private boolean isScaned = false;
    private EditText mBaseCode;
    private TextView mQueryBno;
    private ViewTag mViewTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Views are looked up through mContext, the host activity, so this only works once the
     * fragment's layout is attached; onActivityCreated calls it before initScan.
     */
    private void initView(){
        mBaseCode = mContext.findViewById(R.id.Base_Barcode);
        mQueryBno = mContext.findViewById(R.id.Query_bno);

        // ViewTag over the Info_Root container; queryBill calls fill() with no argument before
        // each request, and onPostSuccess calls fill(data) after a successful reply.
        mViewTag = new ViewTag(mContext.findViewById(R.id.Info_Root));
        OnClickListener listener=new OnClickListener();
        mContext.findViewById(R.id.Base_Query).setOnClickListener(listener);
        mContext.findViewById(R.id.Base_Photo).setOnClickListener(listener);
        mContext.findViewById(R.id.Qrcode_Pay).setOnClickListener(listener);
        // Only the search IME action starts a query; the listener returns false for it and true
        // for any other action.
        mBaseCode.setOnEditorActionListener((view,action,event)->{
            if(action== EditorInfo.IME_ACTION_SEARCH){
                queryBill(view.getText().toString());
                return false;
            }else{
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_query,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initScan();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty LocalSys.Barcode is ignored, but the flag is still cleared below, so a stale
        // barcode is not re-queried on a later resume.
        if(isScaned) {
            if (!LocalSys.Barcode.isEmpty()) {
                mBaseCode.setText(LocalSys.Barcode);
                queryBill(LocalSys.Barcode);
            }
        }
        isScaned=false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.Base_Photo:
                    scanByCamera();
                    break;
                case R.id.Base_Query:
                    queryBill(mBaseCode.getText().toString());
                    break;
                case R.id.Qrcode_Pay:
                    String bno=mQueryBno.getText().toString();
                    if(TextUtils.isEmpty(bno)){
                        ToolToast.warning(mContext,"请先查询运单",3000).show();
                        return;
                    }
                    // Example: with ServerUrl "S" and bno "A1", the QR text becomes
                    // "S/Pay/biz/bno/A1".
                    String text=String.format("%s/Pay/biz/bno/%s",LocalSys.ServerUrl,bno);
                    ToolDialog dialog =new ToolDialog(mContext, R.style.DialogQrcodeStyle);
                    View cv=LayoutInflater.from(mContext).inflate(R.layout.dialog_qrcode,null);
                    ImageView img=cv.findViewById(R.id.Img_Qrcode);
                    Point point = new Point();
                    mContext.getWindow().getWindowManager().getDefaultDisplay().getSize(point);
                    // Falls back to 500 px when the display size reads as zero; otherwise it is
                    // 70% of the shorter side, e.g. a 1080x1920 display gives round(1080*0.7)=756.
                    int size=500;
                    if (point.x > 0 && point.y > 0) {
                        size = Math.round(Math.min(point.x, point.y) * 0.7f);
                    }
                    ToolQrcode.createQRCode(text,size,size,img);
                    dialog.setContentView(cv);
                    dialog.show();
                    dialog.setCanceledOnTouchOutside(true);
                    break;
            }
        }
    }

    private void queryBill(String code){

        // Empty input is ignored without a message; a code ParseNo cannot map to request params
        // (null) shows an error toast and sends nothing.
        if(TextUtils.isEmpty(code)) return;

        HashMap<String,String> params= LocalSys.ParseNo(code,true);
        if(params==null) {
            ToolToast.error(mContext,"无法识别当前条码",3000).show();
            return;
        }
        // Clears the previous waybill's fields before sending, so a failed lookup leaves them
        // blank instead of showing the old waybill.
        mViewTag.fill();
        waiting("正在查询运单...");
        // Request code POST_DATA; the reply arrives in onPostSuccess.
        ThreadPool.execute(new ThreadPost(this,"TmInfo",params,POST_DATA));
    }


    /**
     * The scan result goes straight to queryBill; it is not copied into the barcode field the way
     * onResume does.
     */
    @Override
    public void onScanSuccess(String text) {
        queryBill(text);
    }

    @Override
    public void onPostSuccess(Message msg) {
        // The reply object is read as a fastjson JSONObject with an integer status; on 1 its
        // "data" object fills the views, otherwise its "info" text is shown as an error.
        super.onPostSuccess(msg);
        JSONObject rst=(JSONObject) msg.obj;
        int status=rst.getInteger("status");

        if(status==1){
            mViewTag.fill(rst.getJSONObject("data"));
        }else{
            ToolToast.error(mContext,rst.getString("info"),3000).show();
        }
    }
}
