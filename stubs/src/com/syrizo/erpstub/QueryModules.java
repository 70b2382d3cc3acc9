/*
 * Stand-in for the company ERP server: waybill query and the vehicle user's trips and location
 * reports (see ErpStub).
 */
package com.syrizo.erpstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

class QueryModules {
    /** Waybill fields shown by the query screen (the tags under Info_Root). */
    private static final String[] INFO = {"bno", "sbno", "tno", "cuname", "pd", "dest", "rec", "rlink", "qty", "w", "v", "status", "remark"};

    static void register(ErpStub s) {
        // Looks the waybill up by whichever number fields the app parsed from the code.
        s.module("TmInfo", req -> {
            String asked = null;
            for (String key : req.params.keySet()) {
                if (key.startsWith("_") || !isBillKey(key)) continue;
                asked = req.get(key);
                JSONObject bill = s.find("waybills", key, asked);
                if (bill == null) continue;
                return ErpStub.ok(ErpStub.pick(bill, INFO));
            }
            return ErpStub.fail(asked == null ? "请提供运单号" : "运单不存在：" + asked);
        });
        s.module("TmVh/info", req -> {
            List<JSONObject> trips = trips(s, req.user, false);
            if (trips.isEmpty()) return ErpStub.fail("本车暂无车次");
            JSONObject trip = req.get("ttid").isEmpty() ? trips.get(0) : null;
            for (JSONObject t : trips) if (t.getString("ttid").equals(req.get("ttid"))) trip = t;
            if (trip == null) return ErpStub.fail("车次不存在：" + req.get("ttid"));
            JSONObject info = (JSONObject) trip.clone();
            info.remove("wids");
            JSONArray list = new JSONArray();
            for (Object wid : trip.getJSONArray("wids")) list.add(s.find("waybills", "wid", wid));
            JSONObject data = new JSONObject(true);
            data.put("info", info);
            data.put("list", list);
            return ErpStub.ok(data);
        });
        // Rows for xview_item_pop_trip: trip id, trip number, route, date.
        s.module("TmVh/index", req -> {
            JSONArray rows = new JSONArray();
            for (JSONObject t : trips(s, req.user, true)) {
                rows.add(new JSONArray(Arrays.<Object>asList(t.getString("ttid"), t.getString("ttno"),
                        t.getString("tpsd") + "-" + t.getString("dest"), t.getString("ttdate"))));
            }
            return ErpStub.ok(rows);
        });
        s.module("TmVehicle/location", req -> {
            JSONObject trip = null;
            for (JSONObject t : trips(s, req.user, false)) if (t.getString("ttid").equals(req.get("ttid"))) trip = t;
            if (trip == null) return ErpStub.fail("车次不存在：" + req.get("ttid"));
            JSONObject pos;
            try {
                pos = JSON.parseObject(req.get("pos"));
            } catch (RuntimeException e) {
                pos = null;
            }
            if (pos == null || !pos.containsKey("lat") || !pos.containsKey("lng")) return ErpStub.fail("位置数据无效");
            JSONObject rec = new JSONObject(true);
            rec.put("ttid", trip.getIntValue("ttid"));
            rec.put("carno", trip.getString("carno"));
            rec.put("user", req.user.getString("user"));
            rec.put("lat", pos.getDoubleValue("lat"));
            rec.put("lng", pos.getDoubleValue("lng"));
            rec.put("time", pos.getLongValue("time"));
            rec.put("rtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            s.list("locations");
            s.db.getJSONArray("locations").add(rec);
            return ErpStub.ok(null);
        });
    }

    private static boolean isBillKey(String key) {
        return key.equals("bno") || key.equals("sbno") || key.equals("tno") || key.equals("wid") || key.equals("tid");
    }

    /** The trips of the vehicle user's car (its plate is the user's name), latest first. */
    private static List<JSONObject> trips(ErpStub s, JSONObject user, boolean runningOnly) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : s.list("trips")) {
            if (!t.getString("carno").equals(user.getString("name"))) continue;
            if (runningOnly && !"运行中".equals(t.getString("status"))) continue;
            out.add(t);
        }
        out.sort((a, b) -> {
            int d = b.getString("ttdate").compareTo(a.getString("ttdate"));
            return d != 0 ? d : b.getIntValue("ttid") - a.getIntValue("ttid");
        });
        return out;
    }
}
