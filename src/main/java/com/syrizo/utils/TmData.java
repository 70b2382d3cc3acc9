/*
 * Looks up shipment records by scanned number and caches them in a local table, so repeated scans
 * of the same record need no network call. The constructor creates the wb_scan table and calls
 * Init, which empties it. FetchWb then checks the table first and, on a miss, queries the server
 * and stores the answer through AddWb. Outcomes are reported through the shared error field, which
 * FetchWb resets on each call and callers read after it returns.
 */
package com.syrizo.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.net.ErpService;

import java.util.ArrayList;
import java.util.HashMap;

public class TmData {
    private Context context;
    private HashMap<String, String> htBill = new HashMap<>();
    private HashMap<String, String> htPkno = new HashMap<>();

    private String tbws = "wb_scan"; // 临时表名称
    private int _qtp = 0;
    private String _bar = "";

    private boolean locked = false;
    public String error = "";

    // 构造初始化
    public TmData(Context context, int qtp) {
        this.context = context;
        _qtp = qtp;

        // 创建扫描临时表
        DbUtils db = new DbUtils(context);
        // Each column name is paired with a size value passed to DbUtils.createTable; idx is given
        // 19 and every other column 100.
        db.createTable(tbws, new HashMap<String, Integer>() {{
            put("idx", 19);
            put("wid", 100);
            put("bno", 100);
            put("sbno", 100);
            put("tno", 100);
            put("cuname", 100);
            put("crname", 100);
            put("dest", 100);
            put("rec", 100);
            put("rlink", 100);
            put("pd", 100);
            put("w", 100);
            put("v", 100);
            put("m", 100);
        }});
        db.closeDb();
        Init();
    }

    // 初始化
    public final void Init() {
        DbUtils db = new DbUtils(context);
        db.clearTable(tbws);
        db.closeDb();
        htBill.clear();
        htPkno.clear();
        error = "";
    }

    public final ArrayList<HashMap<String, String>> FetchWb(final HashMap<String, String> info) {
        ArrayList<HashMap<String, String>> ret = new ArrayList<>();
        // 以下扫描业务单号逻辑
        HashMap<String, String> query = new HashMap<>();
        error = "";
        // Every one of tno, sbno and bno present in info goes into the query. _bar ends up holding
        // the last one found in this order, so bno is kept over sbno and sbno over tno.
        for (String key : new String[]{"tno", "sbno", "bno"}) {
            if (info.containsKey(key)) {
                String val = info.get(key);
                query.put(key, val);
                _bar = val;
            }
        }
        // A null return means info carried none of the three keys. The other outcomes are a
        // one-row list, or an empty list with error set.
        if (query.isEmpty()) {
            error = "当前条码不包含单号信息";
            return null;
        }

        DbUtils db = new DbUtils(context);
        ArrayList<HashMap<String, String>> selects = db.select(tbws, query);
        db.closeDb();
        if (selects.size() > 0) {
            HashMap<String, String> row = selects.get(0);
            // Fields from info overwrite the cached row's values in the returned map.
            row.putAll(info);
            ret.add(row);
        } else {
            // While a remote query is in progress, the locked flag makes other calls return an
            // empty list with a wait message instead of starting a second request.
            if (locked) {
                error = "当前网络较慢，正在远程查询，请等待...";
            } else {
                query.put("qtp", String.valueOf(_qtp));
                locked = true;
                ErpService erp = new ErpService();
                try {
                    JSONObject res = erp.httpPost("TmInfo/qwb", query);
                    if (res.getInteger("status") == 1) {
                        JSONObject wb = res.getJSONObject("data");
                        HashMap<String, String> row = toMap(wb, info);
                        AddWb(row); // 保存到数据库表中
                        ret.add(row);
                        // On success, error still carries any message the server sent, so a
                        // non-empty error does not by itself mean failure.
                        error = TextUtils.isEmpty(res.getString("info")) ? "" : res.getString("info");
                    } else {
                        error = TextUtils.isEmpty(res.getString("info")) ? "没有找到相应的业务" : res.getString("info");
                    }
                } catch (RuntimeException e) {
                    error = String.format("查找业务失败：%s", e.getMessage());
                }
                // Reached after both the success path and a caught RuntimeException, so the lock
                // is released for the next scan.
                locked = false;
            }
        }

        return ret;
    }

    //    保存到数据库表中
    public final void AddWb(JSONObject wb) {
        AddWb(toMap(wb));
    }

    /**
     * Inserts the row only when no cached row has the same wid, so adding an existing wid again
     * leaves the stored values unchanged.
     */
    public final void AddWb(HashMap<String, String> row) {
        final String wid = LocalSys.HtVal(row, "wid");
        DbUtils db = new DbUtils(context);
        ArrayList<HashMap<String, String>> ck = db.select(tbws, new HashMap<String, String>() {{
            put("wid", wid);
        }});
        if (ck.size() == 0)
            db.replace(tbws, row);
        db.closeDb();
    }


    public final void DelWb(final String wid) {
        DbUtils db = new DbUtils(context);
        db.delete(tbws, new HashMap<String, String>() {{
            put("wid", wid);
        }});
        db.closeDb();
    }


    @Nullable
    public final HashMap GetWb(final String wid) {
        HashMap<String, String> where = new HashMap<>() {{
            put("wid", wid);
        }};
        DbUtils db = new DbUtils(context);
        ArrayList<HashMap<String, String>> selects = db.select(tbws, where);
        db.closeDb();
        if (selects.size() > 0)
            return selects.get(0);
        else
            return null;
    }

    public final HashMap<String, String> toMap(JSONObject json) {
        return toMap(json, new HashMap<String, String>());
    }

    /**
     * Starts from a copy of info and adds each JSON field as a string only where info lacks that
     * key. For info {tno: A1} and JSON {tno: B2, w: 5}, the result is {tno: A1, w: 5}.
     */
    private HashMap<String, String> toMap(JSONObject json, HashMap<String, String> info) {
        HashMap<String, String> res = (HashMap<String, String>) info.clone();
        for (String key : json.keySet()) {
            if (!res.containsKey(key))
                res.put(key, json.getString(key));
        }
        return res;
    }


    public final String getError() {
        return error;
    }

    public final void setError(String error) {
        this.error = error;
    }
}
