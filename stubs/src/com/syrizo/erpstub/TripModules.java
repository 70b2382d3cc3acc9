/*
 * Stand-in for the company ERP server: pickup scan (TmTaking), loading (TmLoad) and outsourced
 * shipping (TmOut), computed from the seed's trips, cars, carriers and waybills (see ErpStub).
 */
package com.syrizo.erpstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;

class TripModules {
    /** The fields a code can name a waybill by (LocalSys.ParseNo gives bno, or a URL's key). */
    private static final String[] BILL_KEYS = {"bno", "sbno", "tno", "tid", "wid"};

    static void register(ErpStub s) {
        s.module("TmTaking", req -> {
            JSONArray rows = new JSONArray();
            if ("1".equals(req.get("qt"))) {
                for (JSONObject t : s.list("trips")) {
                    if (has(t, req.get("key"), "ttno", "carno")) rows.add(ErpStub.row(t, "ttid", "ttno", "carno", "ttdate"));
                }
            } else if ("2".equals(req.get("qt"))) {
                for (JSONObject c : s.list("cars")) {
                    if (has(c, req.get("key"), "carno")) rows.add(ErpStub.row(c, "carno", "mp", "cartype", "driver"));
                }
            } else return ErpStub.fail("未知的查询类型");
            return ErpStub.ok(rows);
        });
        s.module("TmTaking/trip", req -> {
            JSONObject trip = s.find("trips", "ttid", req.get("ttid"));
            return trip == null ? ErpStub.fail("车次不存在") : ErpStub.ok(tripData(s, trip));
        });
        s.module("TmTaking/query", req -> {
            JSONObject w = s.bill(req, BILL_KEYS);
            if (w == null) return ErpStub.fail("运单不存在");
            JSONObject trip = s.find("trips", "ttid", req.get("ttid"));
            JSONObject on = tripOf(s, w);
            if (trip == null && !"0".equals(req.get("ttid"))) return ErpStub.fail("车次不存在");
            if (trip == null && s.find("cars", "carno", req.get("carno")) == null) return ErpStub.fail("车牌不存在");
            if (on != null && on != trip) return ErpStub.fail("运单已在车次" + on.getString("ttno"));
            if (trip == null) {
                trip = newTrip(s, req.get("carno"), req.user.getString("name"), req.user.getString("mp"), ErpStub.now(), "运行中");
                trip.put("tpsd", req.user.getString("city"));
            }
            if (on == null) trip.getJSONArray("wids").add(w.getIntValue("wid"));
            JSONObject r = billRow(w);
            r.put("ttid", trip.getIntValue("ttid"));
            return ErpStub.ok(r);
        });

        s.module("TmLoad/index", req -> {
            JSONArray rows = new JSONArray();
            for (JSONObject t : s.list("trips")) {
                if ("待装车".equals(t.getString("status"))) rows.add(ErpStub.row(t, "ttid", "ttno", "carno", "driver", "ttdate"));
            }
            return ErpStub.reply(rows.isEmpty() ? 0 : 1, "", rows);
        });
        s.module("TmLoad/trip", req -> {
            JSONObject trip = s.find("trips", "ttid", req.get("id"));
            return trip == null ? ErpStub.fail("车次不存在") : ErpStub.ok(tripData(s, trip));
        });
        s.module("TmLoad/save", req -> {
            if (req.get("carno").trim().isEmpty()) return ErpStub.fail("请填写车牌号");
            if (req.get("driver").trim().isEmpty()) return ErpStub.fail("请填写司机");
            JSONObject trip = newTrip(s, req.get("carno").trim(), req.get("driver"), req.get("mp"), req.get("ttdate"), "待装车");
            trip.put("paytype", req.get("paytype"));
            trip.put("tttype", req.get("tttype"));
            return ErpStub.ok(tripData(s, trip));
        });
        s.module("TmLoad/add", req -> {
            JSONObject trip = s.find("trips", "ttid", req.get("ttid"));
            if (trip == null) return ErpStub.fail("请先选择车次");
            JSONObject w = s.bill(req, BILL_KEYS);
            if (w == null) return ErpStub.fail("运单不存在");
            JSONObject on = tripOf(s, w);
            // A scanned code (it carries _bar) loads the waybill; a tid from the trip's list only opens it.
            if (req.params.containsKey("_bar")) {
                if (on != null) return ErpStub.fail(on == trip ? "运单已配载到本车次" : "运单已配载到车次" + on.getString("ttno"));
                trip.getJSONArray("wids").add(w.getIntValue("wid"));
            } else if (on != trip) return ErpStub.fail("运单不在本车次");
            JSONObject r = ErpStub.ok(billRow(w));
            JSONObject info = billRow(w);
            info.put("cuname", w.getString("cuname"));
            r.put("info", info);
            return r;
        });
        // Loading and pickup take a waybill off its trip alike.
        Function<ErpStub.Request, JSONObject> del = req -> {
            JSONObject trip = s.find("trips", "ttid", req.get("ttid"));
            JSONObject w = s.find("waybills", "tid", req.get("tid"));
            if (trip == null || w == null || tripOf(s, w) != trip) return ErpStub.fail("运单不在本车次");
            trip.getJSONArray("wids").remove((Object) w.getIntValue("wid"));
            return ErpStub.ok(null);
        };
        s.module("TmLoad/del", del);
        s.module("TmTaking/del", del);
        s.module("TmLoad/cars", req -> {
            JSONArray rows = new JSONArray();
            for (JSONObject c : s.list("cars")) {
                if (has(c, req.get("carno"), "carno")) rows.add(ErpStub.row(c, "carno", "mp", "cartype", "driver"));
            }
            return ErpStub.reply(rows.isEmpty() ? 0 : 1, "", rows);
        });

        s.module("TmOut/index", req -> {
            JSONArray rows = new JSONArray();
            for (JSONObject c : s.list("carriers")) {
                if (has(c, req.get("key"), "crname")) rows.add(ErpStub.row(c, "crid", "crname"));
            }
            return ErpStub.ok(rows);
        });
        s.module("TmOut/query", req -> {
            if (s.find("carriers", "crid", req.get("crid")) == null) return ErpStub.fail("承运商不存在");
            JSONObject w = s.bill(req, BILL_KEYS);
            if (w == null) return ErpStub.fail("运单不存在");
            JSONObject data = new JSONObject(true);
            data.put("info", ErpStub.pick(w, "tid", "bno", "cuname", "dest", "qty", "w", "v"));
            data.put("trls", s.db.getJSONArray("trls"));
            return ErpStub.ok(data);
        });
        s.module("TmOut/save", req -> {
            JSONObject w = s.find("waybills", "tid", req.get("tid"));
            JSONObject cr = s.find("carriers", "crid", req.get("crid"));
            if (w == null) return ErpStub.fail("运单不存在");
            if (cr == null) return ErpStub.fail("承运商不存在");
            if (!s.db.getJSONArray("trls").contains(req.get("tr"))) return ErpStub.fail("发货状态无效");
            JSONObject out = ErpStub.pick(w, "tid", "bno");
            out.put("crid", cr.getString("crid"));
            out.put("crname", cr.getString("crname"));
            for (String k : new String[]{"crno", "tr", "remark"}) out.put(k, req.get(k));
            s.db.getJSONArray("shipments").add(out);
            return ErpStub.ok(null);
        });
    }

    /** The trip holding the waybill, or null. */
    private static JSONObject tripOf(ErpStub s, JSONObject w) {
        for (JSONObject t : s.list("trips")) if (t.getJSONArray("wids").contains(w.getIntValue("wid"))) return t;
        return null;
    }

    private static JSONObject newTrip(ErpStub s, String carno, String driver, String mp, String ttdate, String status) {
        int id = s.nextId("trips", "ttid");
        JSONObject t = new JSONObject(true);
        t.put("ttid", id);
        t.put("ttno", "TT" + new SimpleDateFormat("yyMMdd").format(new Date()) + String.format("%03d", id));
        t.put("carno", carno);
        t.put("driver", driver);
        t.put("mp", mp);
        t.put("ttdate", ttdate);
        t.put("tpsd", "");
        t.put("dest", "");
        t.put("status", status);
        t.put("wids", new JSONArray());
        s.db.getJSONArray("trips").add(t);
        return t;
    }

    /** {info: the trip header, list: its waybills' rows}. */
    private static JSONObject tripData(ErpStub s, JSONObject trip) {
        JSONObject data = new JSONObject(true);
        data.put("info", ErpStub.pick(trip, "ttid", "ttno", "carno", "driver", "mp", "ttdate", "tpsd"));
        JSONArray list = new JSONArray();
        for (Object wid : trip.getJSONArray("wids")) list.add(billRow(s.find("waybills", "wid", wid)));
        data.put("list", list);
        return data;
    }

    private static JSONObject billRow(JSONObject w) {
        return ErpStub.pick(w, "tid", "bno", "qty", "w", "v");
    }

    private static boolean has(JSONObject o, String key, String... fields) {
        for (String f : fields) if (o.getString(f).contains(key.trim())) return true;
        return false;
    }
}
