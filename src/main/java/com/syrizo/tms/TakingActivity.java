/*
 * Runs a pickup screen where the user picks a trip or a plate from a popup list and then scans
 * waybills onto it. loadTrip asks the server for the popup rows, and selTrip either builds a local
 * new-trip header for a plate or fetches an existing trip's header and rows. queryBill posts each
 * scanned code together with the current ttid and carno. onPostSuccess applies every reply by
 * request code to the shared fields ttid, tid and carno and to the scan list. The undo button then
 * removes the waybill named by tid.
 */
package com.syrizo.tms;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.syrizo.adapter.JsonArrayAdapter;
import com.syrizo.adapter.JsonObjectAdapter;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolBeep;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.ViewTag;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Pickup screen: choose a trip or a plate from a popup, then scan waybills into it. Request codes
 * POST_DATA/POST_INFO/POST_LIST/POST_DEL tie each ThreadPost to its branch in onPostSuccess.
 */
public class TakingActivity extends BaseActivity {

    private ViewTag mTagTrip;
    private TextView mTxtTip, mTxtTrip, mTxtStats;
    private EditText mBaseCode;
    private TabLayout mPopTab;
    private JsonArrayAdapter mPopAdapter;
    private JsonObjectAdapter mScnAdapter;
    private View mPopView;

    /**
     * Plate of the chosen trip or vehicle; it is sent with every waybill query.
     */
    private String carno = "";
    /**
     * Popup mode taken from the selected tab label: 1 lists trips, 2 lists plates, 0 means no tab
     * or an unknown label.
     */
    private int popType = 0;
    /**
     * ttid is the current trip id (0 while a plate has no trip yet); tid is the last scanned
     * waybill, used only by undo.
     */
    private int ttid = 0, tid = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taking);
        // initView must run first because loadTrip reads mPopTab and mBaseCode.
        initView();
        setTitle("提货作业", true, "");
        loadTrip();
    }

    private void initView() {
        mTxtStats = findViewById(R.id.Txt_Stats);
        mTxtTrip = findViewById(R.id.Txt_Trip);
        mTxtTip = findViewById(R.id.Txt_Tip);
        mBaseCode = findViewById(R.id.Base_Barcode);

        mPopView = View.inflate(mContext, R.layout.pop_taking, null);
        mPopTab = mPopView.findViewById(R.id.Pop_Tab);
        ListView mPopList = mPopView.findViewById(R.id.Pop_List);
        mPopAdapter = new JsonArrayAdapter(mContext, R.layout.xview_item_pop_trip);
        // Scan rows are keyed by "bno", which is what the duplicate check in onPostSuccess relies
        // on; qty, w and v are the columns updateStats totals.
        mScnAdapter = new JsonObjectAdapter(mContext, R.layout.xview_item_taking_scn, "bno", new String[]{"qty", "w", "v"});
        ((ListView) findViewById(R.id.Scan_List)).setAdapter(mScnAdapter);

        mPopList.setAdapter(mPopAdapter);
        // Refresh mode makes each setData replace the list contents instead of appending to them.
        mPopAdapter.setRefresh(true);

        OnClickListener listener = new OnClickListener();
        mTxtTrip.setOnClickListener(listener);
        findViewById(R.id.Base_Return).setOnClickListener(listener);
        findViewById(R.id.Base_Action).setOnClickListener(listener);
        findViewById(R.id.Base_Query).setOnClickListener(listener);
        findViewById(R.id.Base_Photo).setOnClickListener(listener);
        mPopView.findViewById(R.id.Pop_Close).setOnClickListener(listener);

        mPopList.setOnItemClickListener((parent, v, position, id) -> selTrip(v));

        // Only the search action starts a query and returns false; any other editor action returns
        // true, so the listener consumes it.
        mBaseCode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                queryBill(v.getText().toString());
                return false;
            }
            return true;
        });

        // Switching tabs reloads the popup list so its rows match the new trip or plate mode.
        mPopTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                loadTrip();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        mTagTrip = new ViewTag(mContext.findViewById(R.id.TP_Info));
    }

    /**
     * 加载车次
     */
    private void loadTrip() {
        mPopAdapter.clear();
        // Both the tab labels and the keys here are Chinese text, and they must match exactly.
        // Otherwise popType falls back to 0.
        Map<String, Integer> labels = new HashMap<String, Integer>() {
            {
                put("选择车次", 1);
                put("选择车牌", 2);
            }
        };
        TabLayout.Tab tab = mPopTab.getTabAt(mPopTab.getSelectedTabPosition());
        String title = String.valueOf(tab == null ? "" : tab.getText());
        popType = labels.containsKey(title) ? labels.get(title) : 0;

        LocalSys.showWaitingDialog(mContext, "请稍候...");
        // The barcode field's current text goes along as a filter key; the reply arrives as
        // POST_LIST.
        ThreadPool.execute(new ThreadPost(this, "TmTaking", new HashMap<String, String>() {
            {
                put("qt", String.valueOf(popType));
                put("key", mBaseCode.getText().toString());
            }
        }, POST_LIST));
    }

    private void selTrip(View item) {
        // The trip header, the scan list and tid are cleared before either branch, so an undo
        // can't reach a waybill from the previous selection.
        mTagTrip.fill();
        mScnAdapter.init();
        tid = 0;
        hidePop();

        // Plate mode makes a placeholder header locally with ttid 0; the first successful scan
        // then supplies the real ttid in the POST_DATA branch.
        if (popType == 2) {
            ttid = 0;
            carno = ((TextView) item.findViewById(R.id.Pop_sid)).getText().toString();
            HashMap<String, String> car = new HashMap<String, String>() {{
                put("ttno", "新车次");
                put("carno", carno);
                put("driver", LocalSys.RealName);
                put("mp", LocalSys.UserMp);
                // The pattern has no Locale, so the digits follow the device default locale.
                put("ttdate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                put("tpsd", LocalSys.UserCity);
            }};
            mTagTrip.fill(car);
            mTxtTrip.setText(carno);
        } else {
            LocalSys.showWaitingDialog(mContext, "正在加载车次信息...");
            // Trip mode reads the id from the row's Pop_sid text and loads that trip's header and
            // waybills as POST_INFO.
            ThreadPool.execute(new ThreadPost(this, "TmTaking/trip", new HashMap<String, String>() {
                {
                    put("ttid", ((TextView) item.findViewById(R.id.Pop_sid)).getText().toString());
                }
            }, POST_INFO));
        }
    }

    /**
     * 更新统计
     */
    private void updateStats() {
        // Shows the row count followed by the adapter's totals for qty, w and v; for example, two
        // rows of 3 and 5 pieces give 2 and 8.
        mTxtStats.setText(String.format(Locale.getDefault(),
                "%s票%s件%sKG%s方", mScnAdapter.getItems(), mScnAdapter.stats("qty"), mScnAdapter.stats("w"), mScnAdapter.stats("v")));
    }

    private void queryBill(String code) {
        if (TextUtils.isEmpty(code)) return;
        // ParseNo turns the scan into request parameters; null means the code is not recognised
        // and nothing is sent.
        HashMap<String, String> param = LocalSys.ParseNo(code, true);
        if (param == null) {
            ToolToast.error(mContext, "无法识别的条码", 3000).show();
            return;
        }
        // Each value overwrites the tip, so with several entries the one iterated last is shown.
        for (String key : param.keySet()) {
            mTxtTip.setText(String.format("扫描条码: %s", param.get(key)));
        }
        LocalSys.showWaitingDialog(mContext, "正在加载运单...");
        // ttid and carno tie the waybill to the current selection; in plate mode before the first
        // scan ttid is 0.
        param.put("ttid", String.valueOf(ttid));
        param.put("carno", carno);
        ThreadPool.execute(new ThreadPost(this, "TmTaking/query", param, POST_DATA));
    }


    @Override
    public void onScanSuccess(String barcodeStr) {
        queryBill(barcodeStr);
    }

    @Override
    public void onPostSuccess(Message msg) {
        super.onPostSuccess(msg);
        JSONObject json = (JSONObject) msg.obj;
        // A status of 0 shows the server's info text, or a generic failure text when info is
        // empty, and changes no state.
        if (json.getInteger("status") == 0) {
            ToolToast.error(mContext, TextUtils.isEmpty(json.getString("info")) ? "操作失败" : json.getString("info"), 3000).show();
        } else {
            JSONObject data;
            switch (msg.what) {
                case POST_DATA:   // query
                    data = json.getJSONObject("data");
                    // An existing trip id is kept; only while ttid is 0 does the reply's ttid
                    // become the current trip.
                    ttid = ttid > 0 ? ttid : Integer.parseInt(data.getString("ttid"));
                    // The scanned waybill is the one the undo button takes off again.
                    tid = data.getIntValue("tid");
                    String bno = data.getString("bno");
                    // tid has already been updated at this point, even when the bno is a duplicate
                    // and no row gets added.
                    if (mScnAdapter.contains(bno)) {
                        ToolToast.info(mContext, "重复扫描", 3000).show();
                    } else {
                        // The new row is added with the true flag; rows loaded from a trip use the
                        // add call without it.
                        mScnAdapter.add(data, true);
                        updateStats();
                        mScnAdapter.notifyDataSetChanged();
                        ToolBeep.play(mContext, R.raw.success, false);
                    }
                    break;
                case POST_INFO:   // trip detail
                    data = json.getJSONObject("data");
                    JSONObject info = data.getJSONObject("info");
                    // The trip detail replaces ttid and carno; its rows are then appended to the
                    // list that selTrip emptied.
                    ttid = Integer.parseInt(info.getString("ttid"));
                    carno = info.getString("carno");
                    mTxtTrip.setText(carno);
                    mTagTrip.fill(info);

                    JSONArray list = data.getJSONArray("list");
                    for (int m = 0; m < list.size(); m++) {
                        mScnAdapter.add(list.getJSONObject(m));
                    }
                    updateStats();
                    mScnAdapter.notifyDataSetChanged();
                    break;
                case POST_LIST:   // pop
                    // The popup opens only when none is showing, so a reload from a tab change
                    // just refreshes its rows.
                    if (null == popup) showPop(mTxtTrip, mPopView);
                    mPopAdapter.setData(json.getJSONArray("data"));
                    mPopAdapter.notifyDataSetChanged();
                    break;
                case POST_DEL:   // lastDel
                    // The row whose tid matches is removed. Setting tid back to 0 makes a second
                    // undo fail until the next scan.
                    mScnAdapter.remove("tid", String.valueOf(tid));
                    tid = 0;
                    updateStats();
                    ToolToast.success(mContext, "撤消操作成功！", 3000).show();
                    break;
            }
        }
    }


    /**
     * Sends each click to its handler by view id; the same listener covers the popup's close
     * button.
     */
    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.Base_Return:
                    onClose();
                    break;
                case R.id.Base_Photo:
                    scanByCamera();
                    break;
                case R.id.Base_Query:
                    queryBill(mBaseCode.getText().toString());
                    break;
                case R.id.Base_Action:
                    // tid is the last scanned waybill; it is 0 before a scan, after its undo and
                    // on another trip.
                    if (tid == 0) {
                        ToolToast.error(mContext, "请先扫描或打开配载明细选择运单！", 3000).show();
                        return;
                    }
                    // The delete request names both the waybill and its trip; the reply is handled
                    // as POST_DEL.
                    LocalSys.showWaitingDialog(mContext, "正在撤消最后一次扫描...");
                    HashMap<String, String> del = new HashMap<String, String>() {{
                        put("tid", String.valueOf(tid));
                        put("ttid", String.valueOf(ttid));
                    }};
                    ThreadPool.execute(new ThreadPost(TakingActivity.this, "TmTaking/del", del, POST_DEL));
                    break;
                case R.id.Txt_Trip:
                    loadTrip();
                    break;
                case R.id.Pop_Close:
                    hidePop();
                    break;
            }
        }
    }
}
