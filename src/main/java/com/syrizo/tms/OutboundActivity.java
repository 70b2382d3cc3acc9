/*
 * Drives an outbound scanning screen. A pack label is looked up on the server, and a goods label
 * through td on a worker thread; both replies return on the main thread through onPostSuccess.
 * Rows then pass through checkCr, which asks before admitting carriers not yet in crs, and batScan
 * and addScan merge them into the table, the ids and pks maps and the running totals. upload posts
 * pks as JSON, and clear resets every map and total after a successful save. While a confirmation
 * dialog is open, the locked flag makes scanHandler ignore input.
 */
package com.syrizo.tms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolBeep;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.TmData;
import com.syrizo.utils.ViewTag;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class OutboundActivity extends BaseActivity {

    private TextView mTxtStats, mTxtLoc, mTxtTip;
    private EditText mBaseCode;
    private ViewTag mTagInfo;
    private ArrayList<HashMap<String, String>> alHis = new ArrayList<>();
    /**
     * Keys are the label codes already scanned, each mapped to its waybill id, plus pack keys
     * mapped to "0". upload sends this map as it stands.
     */
    private HashMap<String, String> pks = new HashMap<>();//扫描是否重复
    /**
     * Maps a waybill id to its table row index, kept as a string; its size is the waybill count
     * shown in the stats line.
     */
    private HashMap<String, String> ids = new HashMap<>();//扫描是否重复
    /**
     * Carrier names the user has agreed to ship in this session; a row whose crname is missing
     * here triggers the confirmation in checkCr.
     */
    private HashMap<String, String> crs = new HashMap<>();//可扫描的承运人

    private int infoType = 1;
    /**
     * Sum of the piece counts m over distinct waybills, so a waybill adds to it once however many
     * of its labels are scanned; upload compares it with scn.
     */
    private float mount = 0;
    /**
     * Weight and volume totals, also added once per distinct waybill in addScan.
     */
    private float scanw = 0;
    private float scanv = 0;

    private TmData td;
    //防抖动
    private boolean locked = false;

    /**
     * Created while the activity is built on the main thread, so results posted from worker
     * threads are handled on the UI thread.
     */
    Handler handler = new Handler(msg -> {
        onPostSuccess(msg);
        return false;
    });

    //onCreate事件方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outbound);
        initView();
        setTitle("出库扫描", true, "上传数据");
        td = new TmData(mContext, infoType);
    }

    private void initView() {
        //控件初始化
        mTxtStats = findViewById(R.id.Txt_Stats);
        mTxtLoc = findViewById(R.id.Txt_Loc);
        mTxtTip = findViewById(R.id.Txt_Tip);
        mBaseCode = findViewById(R.id.Base_Barcode);

        //事件绑定
        OnClickListener ol = new OnClickListener();
        mTxtLoc.setOnClickListener(ol);

        findViewById(R.id.Base_Return).setOnClickListener(ol);
        findViewById(R.id.Base_Action).setOnClickListener(ol);
        findViewById(R.id.Base_Query).setOnClickListener(ol);
        findViewById(R.id.Base_Photo).setOnClickListener(ol);

        //CODE码输入框回车事件
        mBaseCode.setOnEditorActionListener((v, a, e) -> {
            // Only the search key triggers a lookup; every other editor action returns true and is
            // consumed.
            if (a == EditorInfo.IME_ACTION_SEARCH) {
                scanHandler(v.getText().toString());
                return false;
            }
            return true;
        });

        mTagInfo = new ViewTag(mContext.findViewById(R.id.WB_Info));
        //创建标签设置
        ArrayList<String[]> list = new ArrayList<String[]>() {
            {
                add(new String[]{"运单号", "bno", "90"});
                add(new String[]{"件数", "m", "39"});
                add(new String[]{"扫描", "scan", "39"});
                add(new String[]{"承运人", "crname", "75"});
                add(new String[]{"去向", "dest", "55"});
                add(new String[]{"收货单位", "rec", "100"});
                add(new String[]{"收货人", "rlink", "60"});
                add(new String[]{"品名", "pd", "100"});
                add(new String[]{"重量", "w", "60"});
                add(new String[]{"体积", "v", "50"});
                add(new String[]{"客户单号", "sbno", "120"});
                add(new String[]{"辅助单号", "tno", "120"});
                add(new String[]{"最后标签", "_bar", "150"});
            }
        };
        //创建表格
        createTableView(R.id.Scan_List, list).show();
    }

    private void clear() {
        //关闭加载状态
        LocalSys.hideWaitingDialog();
        //清空表格中的数据
        mTableView.clear();
        alHis.clear();
        pks.clear();
        ids.clear();
        crs.clear();
        scn = 0;
        mount = 0;
        scanv = 0;
        scanw = 0;
        mTagInfo.fill();
        updateStats();
    }

    //图像识别事件
    @Override
    public void onScanSuccess(String barCode) {
        scanHandler(barCode);
    }

    //获取标签状态
    private void updateStats() {
        // For example, 2 waybills, 5 labels, 12.4 weight and 0.350 volume show as 2票5件12KG0.35方.
        // %.0f rounds the weight, and ###0.### trims trailing zeros, so 1.0 prints as 1. The input
        // box is emptied for the next scan.
        mTxtStats.setText(String.format(Locale.getDefault(), "%s票%d件%.0fKG%s方", ids.size(), scn, scanw, new DecimalFormat("###0.###").format(scanv)));
        mBaseCode.setText("");
    }

    //扫描标签处理
    private void scanHandler(String barCode) {
        // The locked check drops scans that arrive while a carrier or upload dialog waits for an
        // answer.
        if (barCode.isEmpty() || locked) return;
        if (LocalSys.IsPos(barCode)) {
            ToolToast.error(mContext, "请扫描货物标签").show();
            return;
        }

        // Pack labels go to the server query; every other code must parse locally.
        if (LocalSys.IsBox(barCode)) {
            mTxtTip.setText(String.format("扫描打包标签: %s", barCode));
            queryPkno(barCode);
        } else {
            HashMap<String, String> data = LocalSys.ParseNo(barCode, true);
            if (data == null) {
                ToolToast.error(mContext, "无法识别的条码", 3000).show();
                return;
            }
            // The normalised _bar from the parse result, not the raw input, is used for display
            // and the duplicate check, so two spellings of one label count as the same label.
            barCode = LocalSys.HtVal(data, "_bar");
            mTxtTip.setText(String.format("扫描货物标签: %s", barCode));
            //检查标签重复
            if (pks.containsKey(barCode)) {
                ToolToast.error(mContext, "货物标签重复扫描", 3000).show();
                return;
            }

            LocalSys.showWaitingDialog(mContext, "正在查询产品...");
            threadGetWb(data);
        }
    }

    private void queryPkno(String barCode) {
        //检查标签重复
        if (pks.containsKey(barCode)) {
            ToolToast.error(mContext, "打包标签重复扫描", 3000).show();
            return;
        }
        LocalSys.showWaitingDialog(mContext, "正在查询打包号...");
        // The reply comes back through onPostSuccess with what = POST_LIST.
        ThreadPool.execute(new ThreadPost(this, "TmInfo/qpk", new HashMap<String, String>() {
            {
                put("pkno", barCode);
                put("qtp", String.valueOf(infoType));
            }
        }, POST_LIST));
    }

    //检查并转入扫描列表
    private void checkCr(ArrayList<HashMap<String, String>> rows) {
        //检查承运人
        ArrayList<String> newCrs = new ArrayList<>();
        // Collects each unknown carrier once, even if several rows share it.
        for (int i = 0; i < rows.size(); i++) {
            String cr = LocalSys.HtVal(rows.get(i), "crname");
            if (!crs.containsKey(cr) && !newCrs.contains(cr)) newCrs.add(cr);
        }
        if (newCrs.size() > 0) {
            // Locking before the dialog shows keeps further scans out. Every exit resets the flag:
            // a button press in the listener, or a cancel through the cancel listener.
            locked = true;
            DialogInterface.OnClickListener cl = (dialog, which) -> {
                // The negative button is labelled 添加 (add). Only that button admits the carriers
                // and scans the rows; 否 discards them.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    for (int i = 0; i < newCrs.size(); i++) {
                        crs.put(newCrs.get(i), "1");
                    }
                    batScan(rows);
                }
                locked = false;
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示")
                    .setNegativeButton("添加", cl)
                    .setPositiveButton("否", cl)
                    .setOnCancelListener(dialog -> locked = false);

            // Names are joined with 、, so carriers A and B read as A、B.
            builder.setMessage(String.format("将【%s】承运的货物，添加到允许出库清单中？", TextUtils.join("、", newCrs)))
                    .create().show();

            ToolBeep.play(mContext, R.raw.beep, true);
        } else batScan(rows);
    }

    /**
     * Expects at least one row, because rows.get(0) fills the info panel and supplies the pack key.
     * An empty pack list is refused in onPostSuccess, and a waybill lookup gives one row.
     */
    private void batScan(ArrayList<HashMap<String, String>> rows) {
        for (int i = 0; i < rows.size(); i++) {
            addScan(rows.get(i));
        }
        mTableView.notifyDataSetChanged();
        mTagInfo.fill(rows.get(0));
        updateStats();
        // A pack reply carries _pk. Storing it with "0" makes queryPkno refuse a second scan of
        // the same pack, and it is sent in the upload map too.
        String key = LocalSys.HtVal(rows.get(0), "_pk", "");
        //批量标签直接更新至已扫列表
        if (!TextUtils.isEmpty(key)) pks.put(key, "0");
        ToolBeep.play(mContext, R.raw.success, false);
    }

    //向扫描列表中添加运单
    private void addScan(HashMap<String, String> data) {
        String wid = LocalSys.HtVal(data, "wid");
        // For a known waybill, ids gives its row, for example "0" for the first row added.
        int index = (ids.containsKey(wid)) ? LocalSys.IntVal(ids.get(wid)) : -1;
        if (index >= 0) {
            // A repeat label for the same waybill raises that row's scan count, for example from 1
            // to 2, and shows the newest label; the totals stay unchanged.
            int scan = LocalSys.IntVal(mTableView.getValue(index, "scan"));
            mTableView.setValue(index, "scan", String.valueOf(scan + 1));
            mTableView.setValue(index, "_bar", LocalSys.HtVal(data, "_bar"));
        } else {
            // The row index is taken before the add, so it equals the position the new row will
            // get.
            ids.put(wid, String.valueOf(mTableView.getCount()));
            // Missing values count as 0. A non-numeric m, w or v throws a NumberFormatException
            // from the parse call.
            mount = mount + Integer.parseInt(LocalSys.HtVal(data, "m", "0"));
            scanw = scanw + Float.parseFloat(LocalSys.HtVal(data, "w", "0"));
            scanv = scanv + Float.parseFloat(LocalSys.HtVal(data, "v", "0"));
            data.put("scan", "1");
            mTableView.add(data);
        }
        if (startTime == 0) onScanStart();
        // Every accepted label is recorded with its waybill id, and scn counts labels, not
        // waybills.
        pks.put(LocalSys.HtVal(data, "_bar"), LocalSys.HtVal(data, "wid"));
        scn = scn + 1;
    }

    private void upload(String loc, boolean ignore) {
        if (scn == 0) {
            ToolToast.error(mContext, "请先扫描货物标签", 3000).show();
            return;
        }
        // If scn differs from mount, for example 3 labels scanned against waybills totalling 4
        // pieces, the user must confirm. Confirming calls upload again with ignore set, which
        // skips this check.
        if (!ignore && scn != mount) {
            locked = true;
            DialogInterface.OnClickListener cl = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_NEGATIVE) upload(loc, true);
                locked = false;
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示")
                    .setNegativeButton("确定", cl)
                    .setPositiveButton("取消", cl)
                    .setOnCancelListener(dialog -> locked = false);

            builder.setMessage("扫描件数与运单件数不符，\n确定上传数据？")
                    .create().show();
            ToolBeep.play(mContext, R.raw.beep, true);
            return;
        }
        //数据包
        JSONObject o = new JSONObject();
        // Copies every entry of pks, so labels and pack keys go to the server together under
        // parameter d.
        for (String str : pks.keySet()) {
            o.put(str, pks.get(str));
        }
        HashMap<String, String> params = new HashMap<String, String>() {
            {
                put("loc", loc);
                put("sn", serialNo);
                put("d", o.toString());
            }
        };
        LocalSys.showWaitingDialog(mContext, "正在上传数据...");
        ThreadPool.execute(new ThreadPost(this, "TmOutbound/save", params, DATA_UPLOAD));
    }

    protected void threadGetWb(HashMap<String, String> map) {
        new Thread() {
            @Override
            public void run() {
                // Runs on the worker thread; the result is handed to the main thread through
                // handler.
                ArrayList<HashMap<String, String>> data = td.FetchWb(map);
                Message msg = handler.obtainMessage();
                msg.what = CODE_HANDLE;
                // Any error text from td turns the reply into null, which onPostSuccess reports
                // instead of scanning.
                msg.obj = !td.error.isEmpty() ? null : data;
                handler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    public void onPostSuccess(Message msg) {
        super.onPostSuccess(msg);
        String errMsg;
        JSONObject json;
        switch (msg.what) {
            case DATA_UPLOAD:
                json = (JSONObject) msg.obj;
                // Only status 1 clears the session. On failure, every scan stays in place so the
                // upload can be retried.
                if (json.getInteger("status") == 1) {
                    clear();
                    errMsg = TextUtils.isEmpty(json.getString("info")) ? "操作成功" : json.getString("info");
                    ToolToast.success(mContext, errMsg, 2000).show();
                    ToolBeep.play(mContext, R.raw.success, false);
                } else {
                    errMsg = TextUtils.isEmpty(json.getString("info")) ? "操作失败" : json.getString("info");
                    ToolToast.error(mContext, errMsg, 3000).show();
                }
                break;
            case CODE_HANDLE:
                // A goods label lookup still goes through the carrier check before it is added.
                if (msg.obj != null) checkCr((ArrayList<HashMap<String, String>>) msg.obj);
                else {
                    errMsg = "扫码处理失败";
                    if (!td.error.isEmpty()) errMsg = td.error;
                    ToolToast.error(mContext, errMsg, 2000).show();
                }
                break;
            case POST_LIST:
                json = (JSONObject) msg.obj;
                if (json.getInteger("status") == 1) {
                    JSONArray arr = json.getJSONArray("data");
                    ArrayList<HashMap<String, String>> data = new ArrayList<>();
                    // Each server row is converted to a string map; an empty list is refused here,
                    // which batScan relies on.
                    for (int i = 0; i < arr.size(); i++) data.add(td.toMap((JSONObject) arr.get(i)));
                    if (data.isEmpty()) ToolToast.error(mContext, "没有找到相应的业务", 3000).show();
                    else checkCr(data);
                } else {
                    errMsg = TextUtils.isEmpty(json.getString("info")) ? "操作失败" : json.getString("info");
                    ToolToast.error(mContext, errMsg, 3000).show();
                }
                break;
        }
    }

    //点击事件监听
    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.Base_Photo:
                    scanByCamera();
                    break;
                //查询按钮事件
                case R.id.Base_Query:
                    scanHandler(mBaseCode.getText().toString());
                    break;
                //上传按钮事件
                case R.id.Base_Action:
                    upload("", false);
                    break;
                //关闭
                case R.id.Base_Return:
                    onClose();
                    break;
                case R.id.Pop_Close:
                    hidePop();
                    break;
            }
        }
    }
}
