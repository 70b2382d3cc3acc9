/*
 * Runs a warehouse scanning screen that gathers cargo labels into a table of waybills. It uploads
 * them either to a storage location (inbound mode) or under a package label (packing mode). Every
 * barcode, whether typed, sent by the query button or passed to onScanSuccess, goes through
 * scanHandler, which sorts it into a location, a package or a cargo label. Cargo labels are looked
 * up on a background thread and package labels through a ThreadPool request. Both results come
 * back as Messages to onPostSuccess, which feeds addScan. The maps pks and ids and the running
 * totals are reset only by clear, after a successful upload.
 */
package com.syrizo.tms;

import android.annotation.SuppressLint;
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

public class InboundActivity extends BaseActivity {
    private TmData td;
    private EditText mBaseCode;
    private TextView mTxtStats, mTxtLoc, mTxtTip;
    private ViewTag mTagInfo;

    private ArrayList<HashMap<String, String>> alHis = new ArrayList<>();
    private HashMap<String, String> pks = new HashMap<>();  // 包裹主键 {原始码 : wid}
    /**
     * The value is the row index in mTableView as text, so addScan can find and update the row of
     * a waybill already seen.
     */
    private HashMap<String, String> ids = new HashMap<>();  // 运单主键 {wid : 位置}

    /**
     * scanType 1 means inbound and 2 means packing. infoType stays 0 in this class and is passed
     * to TmData and as the qtp field of the package query.
     */
    private int infoType = 0, scanType = 0;
    /**
     * mount adds the piece count m once per distinct waybill, so upload can compare it with scn to
     * detect missing pieces.
     */
    private float mount = 0, scanw = 0, scanv = 0; // 运单

    /**
     * Set while the count-mismatch dialog is open, so scanHandler drops any new barcode until a
     * button or cancel releases it.
     */
    private boolean locked = false;

    /**
     * Created with the activity, so the callback runs on the main thread even when the message
     * comes from threadGetWb's worker thread.
     */
    Handler handler = new Handler(msg -> {
        onPostSuccess(msg);
        return false;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbound);

        initView();
        setTitle("入库扫描", true, "上传数据");
        // Starts in inbound mode. td is built after initView, and it must exist before the first
        // cargo label is looked up.
        setScanType(1);

        td = new TmData(mContext, infoType);
    }

    private void initView() {
        mTxtStats = findViewById(R.id.Txt_Stats);
        mTxtLoc = findViewById(R.id.Txt_Loc);
        mTxtTip = findViewById(R.id.Txt_Tip);

        mBaseCode = findViewById(R.id.Base_Barcode);

        OnClickListener onClickListener = new OnClickListener();
        mTxtLoc.setOnClickListener(onClickListener);
        findViewById(R.id.Base_Return).setOnClickListener(onClickListener);
        findViewById(R.id.Base_Action).setOnClickListener(onClickListener);
        findViewById(R.id.Base_Query).setOnClickListener(onClickListener);
        findViewById(R.id.Base_Photo).setOnClickListener(onClickListener);

        // Only the search action starts a lookup. Returning true for any other action consumes it.
        mBaseCode.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                scanHandler(textView.getText().toString());
                return false;
            }

            return true;    // 如果返回true表示监听器已经执行
        });

        mTagInfo = new ViewTag(mContext.findViewById(R.id.WB_Info));

        // Each entry is a column title, the row map key it shows, and a width. The scan and _bar
        // columns are rewritten in place by addScan for repeated waybills.
        createTableView(R.id.Scan_List, new ArrayList<String[]>() {{
            add(new String[]{"运单号", "bno", "90"});
            add(new String[]{"件数", "m", "39"});
            add(new String[]{"扫描", "scan", "39"});
            add(new String[]{"去向", "dest", "60"});
            add(new String[]{"收货单位", "rec", "100"});
            add(new String[]{"收货人", "rlink", "60"});
            add(new String[]{"品名", "pd", "100"});
            add(new String[]{"重量", "w", "60"});
            add(new String[]{"体积", "v", "50"});
            add(new String[]{"客户单号", "sbno", "120"});
            add(new String[]{"辅助单号", "tno", "120"});
            add(new String[]{"最后标签", "_bar", "150"});
        }}).show();
    }

    private void clear() {
        LocalSys.hideWaitingDialog();
        mTableView.clear();
        alHis.clear();
        pks.clear();
        ids.clear();
        // scn is the total number of cargo labels accepted, counting each label once even when
        // several belong to one waybill.
        scn = 0;
        mount = 0;
        scanv = 0;
        scanw = 0;
        mTagInfo.fill();
        updateStats();
    }

    private void updateStats() {
        // For example, 2 waybills, 5 pieces, 12.6 kg and 0.1234 m³ give "2票5件13KG0.123方". The
        // input field is cleared here, so every successful scan empties it.
        @SuppressLint("DefaultLocale") String stat = String.format(Locale.getDefault(), "%s票%d件%.0fKG%s方",
                ids.size(), scn, scanw, new DecimalFormat("####.###").format(scanv));

        mTxtStats.setText(stat);
        mBaseCode.setText("");
    }

    private void setScanType(int type) {
        // && binds tighter than ||. Type 2 gives 2, type 1 gives 1, and type 0 toggles: from 1 it
        // gives 2 and from 2 it gives 1.
        scanType = type == 2 || type == 0 && scanType == 1 ? 2 : 1;
        mTxtLoc.setText(scanType == 1 ? "正在入库" : "正在打包");
    }

    private void scanHandler(String barcode) {
        // An empty code and any code that arrives while the mismatch dialog is open are both
        // ignored.
        if (barcode.isEmpty() || locked) return;

        if (LocalSys.IsPos(barcode)) {
            mTxtTip.setText(String.format("扫描库位: %s", barcode));

            // In inbound mode a location label finishes the batch and uploads it to that location.
            // In packing mode only a package label may finish it.
            if (scanType == 1) upload(barcode, false);
            else ToolToast.error(mContext, "请扫描打包标签").show();

        } else if (LocalSys.IsBox(barcode)) {
            mTxtTip.setText(String.format("扫描打包标签: %s", barcode));

            // The same package label has two roles: in inbound mode it adds the package's
            // contents, and in packing mode it becomes the upload target.
            if (scanType == 1) queryPkno(barcode);  // 加入包裹
            else upload(barcode, false);            // 打包
        } else {
            // The second argument is passed as true. A null result means the code is not a cargo
            // label either.
            HashMap<String, String> ndt = LocalSys.ParseNo(barcode, true);

            if (ndt == null) {
                ToolToast.error(mContext, "无法识别的条码", 3000).show();
                return;
            }

            // The normalized _bar from the parsed result replaces the raw scan, so the duplicate
            // check compares normalized labels.
            barcode = LocalSys.HtVal(ndt, "_bar");
            mTxtTip.setText(String.format("扫描货物标签: %s", barcode));

            if (pks.containsKey(barcode)) {
                ToolToast.error(mContext, "货物标签重复扫描", 3000).show();
                return;
            }

            LocalSys.showWaitingDialog(mContext, "正在查询产品...");
            threadGetWb(ndt);
        }
    }

    private void queryPkno(String pkno) {
        if (pks.containsKey(pkno)) {
            ToolToast.error(mContext, "打包标签重复扫描", 3000).show();
            return;
        }

        LocalSys.showWaitingDialog(mContext, "正在查询打包号...");
        // The reply arrives as POST_LIST in onPostSuccess. Duplicates are caught because a
        // successful reply stores the package's _pk in pks.
        ThreadPool.execute(new ThreadPost(this, "TmInfo/qpk", new HashMap<String, String>() {{
            put("pkno", pkno);
            put("qtp", String.valueOf(infoType));
        }}, POST_LIST));
    }

    private void addScan(HashMap<String, String> ndt) {
        int idx = -1;
        String id = LocalSys.HtVal(ndt, "wid");

        if (ids.containsKey(id)) idx = LocalSys.IntVal(ids.get(id));

        // A known waybill only gains one more scan and a new last label. Its pieces, weight and
        // volume were added to the totals on its first label.
        if (idx >= 0) {
            int n = LocalSys.IntVal(mTableView.getValue(idx, "scan"));
            mTableView.setValue(idx, "scan", String.valueOf(n + 1));
            mTableView.setValue(idx, "_bar", LocalSys.HtVal(ndt, "_bar"));
        } else {
            // The row index is the count before add, which is the position the new row will take.
            ids.put(id, String.valueOf(mTableView.getCount()));
            mount += Integer.parseInt(LocalSys.HtVal(ndt, "m", "0"));
            scanw += Float.parseFloat(LocalSys.HtVal(ndt, "w", "0"));
            scanv += Float.parseFloat(LocalSys.HtVal(ndt, "v", "0"));

            ndt.put("scan", "1");
            mTableView.add(ndt);
        }

        mTableView.notifyDataSetChanged();
        if (startTime == 0) onScanStart();
        // Recorded after the table update, so the duplicate check in scanHandler and in POST_LIST
        // rejects this label from now on.
        pks.put(LocalSys.HtVal(ndt, "_bar"), LocalSys.HtVal(ndt, "wid"));
        scn++;
        updateStats();
    }

    private void upload(String loc, boolean forceUpload) {
        if (scn == 0) {
            ToolToast.error(mContext, "请先扫描货物标签", 3000).show();
            return;
        }

        // The count check applies only to inbound uploads. For example, waybills of 3 and 2 pieces
        // give mount 5, so 4 scanned labels open the dialog. Packing uploads skip it.
        if (!forceUpload && scn != mount && scanType == 1) {
            locked = true;
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                // DialogInterface.BUTTON_POSITIVE 取消
                // DialogInterface.BUTTON_NEGATIVE 确定
                if (which == DialogInterface.BUTTON_NEGATIVE)
                    upload(loc, true);
                // Either button, like cancelling the dialog, releases the lock. It is released
                // after the forced upload has been queued.
                locked = false;
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示")
                    .setNegativeButton("确定", listener)
                    .setPositiveButton("取消", listener)
                    .setOnCancelListener(dialog -> locked = false);
            builder.setMessage("扫描件数与运单件数不符，\n确定上传数据？")
                    .create().show();

            ToolBeep.play(mContext, R.raw.beep, true);
            return;
        }

        JSONObject js = new JSONObject();
        // The upload sends every entry of pks: cargo labels mapped to their wid, and package codes
        // mapped to "0".
        for (String key: pks.keySet())
            js.put(key, pks.get(key));
        HashMap<String, String> post = new HashMap<String, String>() {{
            put("stp", String.valueOf(scanType));
            put("loc", loc);
            put("sn", serialNo);
            put("d", js.toString());
        }};

        LocalSys.showWaitingDialog(mContext, "正在上传数据...");
        ThreadPool.execute(new ThreadPost(this, "TmInbound/save", post, DATA_UPLOAD));
    }

    /**
     * 线程: 根据运单乐观数据
     * @param ndt 标签乐观数据
     */
    protected void threadGetWb(final HashMap<String, String> ndt) {
        new Thread() {
            @Override
            public void run() {
                // FetchWb runs off the main thread. td.error is read afterwards to decide between
                // success and failure.
                ArrayList<HashMap<String, String>> results = td.FetchWb(ndt);
                Message msg = handler.obtainMessage();

                msg.what = CODE_HANDLE;
                // A null obj signals failure to case CODE_HANDLE, which then shows td.error or a
                // generic message.
                msg.obj = td.error.isEmpty() ? results : null;
                handler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    public void onScanSuccess(String barcode) {
        scanHandler(barcode);
    }

    @Override
    public void onPostSuccess(Message msg) {
        // The base handler runs first for every message. The result-specific work below depends on
        // msg.what.
        super.onPostSuccess(msg);
        ArrayList<HashMap<String, String>> results;
        HashMap<String, String> ndt;
        JSONObject js;
        JSONArray jsonArray;

        switch (msg.what) {
            //region [ Handler - CODE_HANDLE ]
            case CODE_HANDLE:   // 查询实时运单数据
                if (msg.obj == null) {
                    ToolToast.error(mContext, td.error.isEmpty() ? "扫码处理失败" : td.error, 2000).show();
                    return;
                }
                results = (ArrayList<HashMap<String, String>>) msg.obj;

                // Only the first returned entry is used, both for the table and for the info
                // panel.
                addScan(results.get(0));
                mTagInfo.fill(results.get(0));

                ToolBeep.play(mContext, R.raw.success, false);
                break;
            //endregion
            //region [ Handler - DATA_UPLOAD ]
            case DATA_UPLOAD:
                js = (JSONObject) msg.obj;

                // The batch is cleared only on status 1. On failure all scans stay, so the user
                // can retry the upload.
                if (js.getInteger("status") == 1) {
                    clear();
                    ToolToast.success(mContext, TextUtils.isEmpty(js.getString("info")) ? "操作成功" : js.getString("info"), 2000).show();
                    ToolBeep.play(mContext, R.raw.success, false);
                } else {
                    ToolToast.error(mContext, !TextUtils.isEmpty(js.getString("info")) ? js.getString("info") : "操作失败", 3000).show();
                }
                break;
            //endregion
            //region [ Handler - POST_LIST ]
            case POST_LIST:
                js = (JSONObject) msg.obj;

                if (js.getInteger("status") == 1) {
                    jsonArray = js.getJSONArray("data");
                    ndt = new HashMap<>();
                    // ndt keeps the last returned entry, and that entry fills the info panel. If
                    // data is empty, the empty map from the line above is used. A label already
                    // scanned on its own is not counted again.
                    for (int i = 0; i < jsonArray.size(); i++) {
                        ndt = td.toMap((JSONObject) jsonArray.get(i));
                        if (!pks.containsKey(LocalSys.HtVal(ndt, "_bar"))) addScan(ndt);
                    }

                    mTagInfo.fill(ndt);
                    // The package key goes into pks with value "0", so queryPkno rejects the same
                    // package and upload sends it along with the cargo labels.
                    pks.put(LocalSys.HtVal(ndt, "_pk"), "0");

                    ToolBeep.play(mContext, R.raw.success, false);
                } else {
                    ToolToast.error(mContext, !TextUtils.isEmpty(js.getString("info")) ? js.getString("info") : "操作失败", 3000).show();
                }
                break;
                //endregion
        }
    }

    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            //region [ 关闭弹出菜单 ]
            case R.id.Pop_Close:
                hidePop();
                break;
            //endregion
            case R.id.Base_Action:
                // The action button always uploads in inbound mode with an empty location. The
                // mismatch check therefore applies to it.
                setScanType(1);
                upload("", false);
                break;
            case R.id.Base_Photo:
                scanByCamera();
                break;
            case R.id.Base_Query:
                scanHandler(mBaseCode.getText().toString());
                break;
            case R.id.Base_Return:
                onClose();
                break;
            case R.id.Txt_Loc:
                // Tapping the mode label toggles between inbound and packing.
                setScanType(0);
                break;
            }
        }
    }
}
