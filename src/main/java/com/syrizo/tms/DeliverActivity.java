/*
 * Runs the delivery sign-off screen: a waybill is looked up by typed or scanned barcode, or
 * directly by a task id passed in the intent, and the server reply fills mTagInfo. setInfo reads
 * the task status from mTagInfo and uses it to enable or disable saving and photo upload. The save
 * button posts the signer, badge, papers and note fields, and the header action shows a payment QR
 * code for the current bill number. Photo upload passes through a permission check, a type menu
 * and the camera, and the chosen type and file name are kept in fields until onActivityResult
 * uploads the picture. A bill must be loaded before save, photo or QR will do anything.
 */
package com.syrizo.tms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.net.ProgressUpload;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolDialog;
import com.syrizo.tools.ToolQrcode;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.ViewTag;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class DeliverActivity extends BaseActivity {
    private CheckBox mDeliver_Badge;
    /**
     * mBaseCode is the manual barcode input; its parent row is hidden when a task id arrives by
     * intent.
     */
    private EditText mBaseCode,mDeliver_Signer,mDeliver_Papers,mDeliver_Podtip;
    private TextView mDeliver_Save,mDeliver_Photo;
    /**
     * Holds the loaded bill's values (tid, wid, bno, sbno, status, badge) that every later action
     * reads.
     */
    private ViewTag mTagInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deliver);
        setTitle("签收作业", true, "收款码");
        initView();
        //处理传入的参数
        Intent intent=getIntent();
        String tid=intent.getStringExtra("tid");
        // With a task id the lookup skips barcode parsing and uses the id as the only post field.
        if(!TextUtils.isEmpty(tid)){
            ((View)mBaseCode.getParent()).setVisibility(View.GONE);
            //初始化任务信息
            HashMap<String,String> mData=new HashMap<String,String>(){{put("tid",tid);}};
            setInfo(null);
            LocalSys.showWaitingDialog(mContext, "正在查询运单...");
            // Result code POST_DATA must match the case in onPostSuccess and handleResponse that
            // fills the form.
            ThreadPool.execute(new ThreadPost(this, "TmDeliver/index", mData, POST_DATA));
        }
    }

    private void initView() {
        mTagInfo=new ViewTag(findViewById(R.id.Deliver_Info));
        mBaseCode=findViewById(R.id.Base_Barcode);
        mDeliver_Badge=findViewById(R.id.Deliver_Badge);
        mDeliver_Signer=findViewById(R.id.Deliver_Signer);
        mDeliver_Papers=findViewById(R.id.Deliver_Papers);
        mDeliver_Podtip=findViewById(R.id.Deliver_Podtip);
        mDeliver_Save=findViewById(R.id.Deliver_Save);
        mDeliver_Photo=findViewById(R.id.Deliver_Photo);
        // One listener instance serves all six clickable views and dispatches on the view id.
        OnClickListener mOnClickListener=new OnClickListener();
        findViewById(R.id.Base_Return).setOnClickListener(mOnClickListener);
        findViewById(R.id.Base_Action).setOnClickListener(mOnClickListener);
        findViewById(R.id.Base_Query).setOnClickListener(mOnClickListener);
        findViewById(R.id.Base_Photo).setOnClickListener(mOnClickListener);
        mDeliver_Photo.setOnClickListener(mOnClickListener);
        mDeliver_Save.setOnClickListener(mOnClickListener);
    }

    @SuppressLint("NonConstantResourceId")
    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.Base_Return:
                    onClose();
                    break;
                case R.id.Base_Action://本地打开收款码
                    String bno=mTagInfo.get("bno");
                    if(TextUtils.isEmpty(bno)){
                        ToolToast.warning(mContext, "请先查询运单", 3000).show();
                        return;
                    }
                    // The QR encodes the server URL plus the bill number, so it is only built once
                    // a bill has been queried.
                    String qrcode=String.format("%s/Pay/biz/bno/%s", LocalSys.ServerUrl,bno);
                    //生成二维码消息
                    ToolDialog mToolDialog = new ToolDialog(mContext, R.style.DialogQrcodeStyle);
                    View dialog_qrcode = LayoutInflater.from(mContext).inflate(R.layout.dialog_qrcode, null);
                    ImageView mImgQrcode=dialog_qrcode.findViewById(R.id.Img_Qrcode);
                    //根据Activity宽高创建正方形二维码
                    Point outSize = new Point();
                    mContext.getWindow().getWindowManager().getDefaultDisplay().getSize(outSize);
                    // 500 is the fallback edge used when the display size is unknown; otherwise it
                    // is 70% of the shorter side, e.g. 1080x1920 gives round(0.7*1080)=756.
                    int QRSize = 500;
                    if (outSize.x > 0 && outSize.y > 0) {
                        QRSize = Math.round(0.7f * Math.min(outSize.x, outSize.y));
                    }
                    //创建二维码
                    ToolQrcode.createQRCode(qrcode, QRSize, QRSize, mImgQrcode);
                    mToolDialog.setContentView(dialog_qrcode);
                    mToolDialog.show();
                    // Tapping outside the dialog closes it.
                    mToolDialog.setCanceledOnTouchOutside(true);
                    break;
                case R.id.Base_Photo:
                    scanByCamera();
                    break;
                case R.id.Base_Query:
                    queryBill(mBaseCode.getText().toString());
                    break;
                case R.id.Deliver_Photo://上传签单照片
                    signPhoto();
                    break;
                case R.id.Deliver_Save://保存签收数据
                    if (TextUtils.isEmpty(mTagInfo.get("tid"))) {
                        Toast.makeText(DeliverActivity.this, "请先扫描运单或订单号！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    LocalSys.showWaitingDialog(mContext, "请稍候，正在更新数据...");
                    // All values are sent as strings; tid and wid come from the last successful
                    // query, not from the form.
                    HashMap<String, String> mData = new HashMap<>();
                    mData.put("wid", mTagInfo.get("wid"));
                    mData.put("tid", mTagInfo.get("tid"));
                    mData.put("signer", mDeliver_Signer.getText().toString());
                    // Sent as "1" or "0", the same encoding setInfo reads back from the badge
                    // value.
                    mData.put("badge", mDeliver_Badge.isChecked() ? "1" : "0");
                    mData.put("papers", mDeliver_Papers.getText().toString());
                    mData.put("podtip", mDeliver_Podtip.getText().toString());
                    // Result code POST_SAVE routes the reply to the save branch of handleResponse.
                    ThreadPool.execute(new ThreadPost(DeliverActivity.this, "Deliver/save", mData, POST_SAVE));
                    break;
            }
        }
    }

    //根据不同状态显示数据
    private void setInfo(JSONObject data) {
        mTagInfo.fill(data);
        // The bill number is also cached in a field because the photo file name is built from it.
        bno = mTagInfo.get("bno");
        //设置窗口状态
        int status = TextUtils.isEmpty(mTagInfo.get("status"))?0:Integer.parseInt(mTagInfo.get("status"));
        mDeliver_Badge.setChecked("1".equals(mTagInfo.get("badge")));//工牌号状态
        mDeliver_Save.setEnabled(!TextUtils.isEmpty(mTagInfo.get("tid")) && status >= 5);//只有存在任务单号且可签收时，保存按钮才有效
        mDeliver_Save.setText(status >= 8 ? "更新签收" : (status >= 5 ? "确认签收" : "不可签收"));//根据任务状态，设置保存按钮文字
        mDeliver_Photo.setEnabled(status >= 5);//状态达到5及以上时才可拍照
        // Counters are indexed directly by photo type (1, 2 or 4), so ten slots cover them; each
        // new bill restarts numbering at 1.
        photoIndex=new int[]{1,1,1,1,1,1,1,1,1,1};//初始化顺序号重新从1开始
        LocalSys.setFlag(-999);//重置标志
    }
    protected void signPhoto() {
        // wid is required because it is part of the photo file name and the upload.
        if(TextUtils.isEmpty(mTagInfo.get("wid"))){
            ToolToast.error(this, "请先扫描查询运单！",3000).show();
            return;
        }
        int CameraState= ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
        int SDCardState=ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(CameraState!= PackageManager.PERMISSION_GRANTED||SDCardState!=PackageManager.PERMISSION_GRANTED){
            // Request code 100 is matched in onRequestPermissionsResult; returning here means the
            // menu appears only after both permissions come back granted.
            ActivityCompat.requestPermissions(mContext,new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},100);
            return;
        }
        showPop(mDeliver_Photo,getPopDeliver());
    }
    //用户允许获取权限
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // signPhoto runs again only when both were granted, so a refused one is not asked again
        // at once.
        if (requestCode == 100 && grantResults.length>=2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            signPhoto();//重新检查权限并弹出拍照菜单
        }
    }
    protected View getPopDeliver() {
        // Any open popup is closed first so only one menu is shown at a time.
        hidePop();
        LayoutInflater inflater = getLayoutInflater();
        final View v = inflater.inflate(R.layout.pop_deliver, null, false);
        ListView mPopBtnList = v.findViewById(R.id.popBtnList);
        ArrayList<String> TypeList=new ArrayList<>();
        TypeList.add("上传客户签单");
        TypeList.add("上传公司运单");
        TypeList.add("上传异常照片");
        mPopBtnList.setAdapter(new ArrayAdapter<>(this, R.layout.pop_deliver_item, TypeList));
        //监听Pop的TouchEvent
        v.setOnTouchListener((v1, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    hidePop();
                    break;
                case MotionEvent.ACTION_UP:
                    v1.performClick();
                    break;
            }
            return false;
        });
        //绑定Pop的ListView事件
        mPopBtnList.setOnItemClickListener((parent, view, position, id) -> {
            hidePop();
            // Menu positions map to photo types 0→1 (customer receipt), 1→2 (company waybill), 2→4
            // (exception photo); this type is kept in a field for onActivityResult.
            switch (position) {
                case 0:
                    rtype = 1;
                    break;
                case 1:
                    rtype = 2;
                    break;
                case 2:
                    rtype = 4;
                    break;
                default:
                    rtype = 1;
            }
            // The name is type##wid##bno plus, except for type 2, sbno-counter; e.g. type 1, wid
            // 7, bno B100, sbno S2, counter 1 gives "1##7##B100S2-1.jpg", while type 2 gives
            // "2##7##B100.jpg" every time.
            pic = String.format("%s##%s##%s%s.jpg", rtype, mTagInfo.get("wid"),bno, rtype == 2 ? "" : String.format("%s-%s", mTagInfo.get("sbno"), photoIndex[rtype]));
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // The photo goes in the app's external files directory; onActivityResult rebuilds
                // the same path from pic.
                File file = new File(getExternalFilesDir(null), pic);
                // The FileProvider authority is the package name plus ".fileProvider", which must
                // match the declared provider for the camera app to get write access.
                uri = FileProvider.getUriForFile(mContext, getPackageName() + ".fileProvider", file);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra("orientation", 0);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // The request code is position+1, but onActivityResult does not check it and
                // relies on the pic and rtype fields instead.
                startActivityForResult(intent, position + 1);
            } else {
                ToolToast.error(mContext, "存储卡不存在，无法调用相机拍照！", 3000).show();
            }
        });
        return v;
    }
    private void queryBill(String mQueryBno) {
        // Blank input is ignored without any message.
        if(TextUtils.isEmpty(mQueryBno))return;
        // Only user type 0 can query here; for other types the call does nothing.
        if(LocalSys.UserType==0) {
            // ParseNo turns the raw barcode into post fields, or returns null when the code is
            // unrecognized.
            HashMap<String, String> postData = LocalSys.ParseNo(mQueryBno, true);
            //无法识读的条码提示用户重试
            if (postData==null) {
                ToolToast.error(mContext, "无法识别当前条码", 3000).show();
                return;
            }
            // The form is reset before the request so the buttons are recomputed while the reply
            // is pending.
            setInfo(null);
            LocalSys.showWaitingDialog(mContext, "正在查询运单...");
            ThreadPool.execute(new ThreadPost(this, "TmDeliver/index", postData, POST_DATA));
        }
    }
    @Override
    public void onScanSuccess(String barCode) {
        // A scanned barcode follows the same path as a typed one.
        queryBill(barCode);
    }
    /**
     * Stays all zeros until the first setInfo call replaces it with ones.
     */
    private int[] photoIndex = new int[10];
    private int rtype = 0;
    private String bno="";
    private String pic;
    private Uri uri;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture leaves the counter unchanged, so the next photo of that type reuses
        // the same name.
        if (resultCode != RESULT_OK){
            return;
        }
        Hashtable<String, String> mFiles = new Hashtable<>();
        // The uploaded file is keyed by its own name, which carries the type, wid and bill number.
        mFiles.put(pic, getExternalFilesDir(null) + "/" + pic);
        new ProgressUpload(this,"Rtnphoto").execute(null, mFiles);
        // The counter advances as soon as the upload starts, so the next photo of this type gets
        // the next number, e.g. "-1" then "-2".
        photoIndex[rtype]++;
    }
    //处理返回数据
    private void handleResponse(Message msg){
        // The reply is assumed to be a fastjson object with a status (1 means success) and an info
        // message.
        JSONObject mJsonObject = (JSONObject) msg.obj;
        String mInfo = mJsonObject.getString("info");
        switch(msg.what){
            case POST_DATA://查询运单
                if (mJsonObject.getInteger("status") == 1) {
                    setInfo(mJsonObject.getJSONObject("data"));
                    // An empty info string suppresses the success toast.
                    if(!mInfo.isEmpty()) ToolToast.success(mContext, mInfo, 3000).show();
                } else {
                    ToolToast.error(mContext, "操作失败：" + mInfo, 3000).show();
                }
                break;
            case POST_SAVE:
                if (mJsonObject.getInteger("status") == 1) {
                    ToolToast.success(mContext, "数据成功更新！请扫描新的运单！", 3000).show();
                    // Save stays disabled after a successful update until a new query runs setInfo
                    // and enables it again.
                    mDeliver_Save.setEnabled(false);
                } else {
                    ToolToast.error(mContext, "操作失败：" + mJsonObject.getString("info"), 3000).show();
                }
                break;
        }
    }

    @Override
    public void onPostSuccess(Message msg) {
        // The base class handles the message first; only the two result codes posted by this
        // screen are handled here, and any other code is ignored.
        super.onPostSuccess(msg);
        switch (msg.what){
            case POST_DATA: case POST_SAVE://根据返回处理
                handleResponse(msg);
                break;
        }
    }
}
