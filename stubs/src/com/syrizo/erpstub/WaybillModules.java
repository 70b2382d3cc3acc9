/*
 * Stand-in for the company ERP server: waybill entry (customer and order lists, bill number check,
 * receiver history, save) and the label layout for the Bluetooth printer (see ErpStub).
 */
package com.syrizo.erpstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.function.Function;

class WaybillModules {
    /** Rows a list page holds. */
    static final int PAGE = 10;
    /** The entry form's field names and the shared waybill record's names for them. */
    static final String[][] FORM = {{"bno", "bno"}, {"cuname", "cuname"}, {"odno", "sbno"}, {"startaddr", "startaddr"},
            {"destaddr", "dest"}, {"receiver", "rec"}, {"recaddr", "addr"}, {"reclinkman", "rlink"}, {"rectel", "tel"},
            {"recmp", "mp"}, {"product", "pd"}, {"mount", "m"}};

    static void register(ErpStub s) {
        s.module("Waybill/customs", req -> page(req, s.list("customers"), c -> ErpStub.row(c, "cuid", "cuname", "product")));
        s.module("Waybill/orders", req -> page(req, s.list("orders"), o -> ErpStub.row(o, "oid", "odno", "cuid", "cuname", "product")));
        s.module("Waybill/index", req -> {
            String bno = req.get("bno");
            if (bno.isEmpty()) return ErpStub.fail("无法识别的单号");
            JSONObject w = s.find("waybills", "bno", bno);
            if (w == null) return ErpStub.reply(2, "", bno);
            JSONObject data = new JSONObject(true);
            data.put("wid", w.getIntValue("wid"));
            data.put("cuid", w.getString("cuid"));
            for (String[] f : FORM) data.put(f[0], w.getString(f[1]));
            return ErpStub.ok(data);
        });
        s.module("Waybill/rec", req -> {
            JSONArray rows = new JSONArray();
            for (JSONObject w : s.list("waybills")) {
                if (!req.get("cuid").equals(w.getString("cuid")) || !w.getString("dest").contains(req.get("dest"))) continue;
                JSONArray r = ErpStub.row(w, "dest", "rec", "addr", "rlink", "tel", "mp");
                if (has(r, req.get("key")) && !rows.contains(r)) rows.add(r);
            }
            return rows.isEmpty() ? ErpStub.fail("没有符合条件的历史收货记录") : ErpStub.ok(rows);
        });
        s.module("Waybill/save", req -> {
            String bno = req.get("bno");
            int wid = num(req.get("wid")), m = num(req.get("mount"));
            if (bno.isEmpty()) return ErpStub.fail("请输入运单号");
            if (m <= 0) return ErpStub.fail("请输入件数");
            if (s.find("customers", "cuid", req.get("cuid")) == null) return ErpStub.fail("请选择客户");
            JSONObject used = s.find("waybills", "bno", bno);
            if (used != null && used.getIntValue("wid") != wid) return ErpStub.fail("单号已被使用");
            JSONObject w = wid > 0 ? s.find("waybills", "wid", wid) : null;
            if (wid > 0 && w == null) return ErpStub.fail("运单不存在");
            if (w == null) {
                w = new JSONObject(true);
                w.put("wid", s.nextId("waybills", "wid"));
                w.put("tid", 0);
                w.put("tno", "");
                w.put("crname", "");
                w.put("w", 0);
                w.put("v", 0);
                w.put("status", "已录入");
                w.put("remark", "");
                s.db.getJSONArray("waybills").add(w);
            }
            for (String[] f : FORM) w.put(f[1], req.get(f[0]));
            w.put("cuid", req.get("cuid"));
            w.put("oid", req.get("oid"));
            w.put("qty", m);
            w.put("m", m);
            JSONObject data = new JSONObject(true);
            data.put("wid", w.getIntValue("wid"));
            return ErpStub.ok(data);
        });
        s.module("Waybill/label", req -> {
            JSONObject w = s.find("waybills", "wid", req.get("wid"));
            if (w == null) return ErpStub.fail("运单不存在");
            int m = w.getIntValue("m"), a = num(req.get("pstart")), b = num(req.get("pend"));
            if (a < 1 || b > m || a > b) return ErpStub.fail("标签号应在1到" + m + "之间");
            // 76 x 50 mm labels; L/T/H take mm or 96-dpi px, S points, line W/H px.
            JSONObject page = new JSONObject(true);
            page.put("Width", "76mm");
            page.put("Height", "50mm");
            page.put("Left", 0);
            page.put("Orient", 1);
            JSONArray text = new JSONArray();
            text.add(item("4mm", "3mm", 14, w.getString("cuname")));
            text.add(item("4mm", "10mm", 10, w.getString("bno") + "{|barcode}").fluentPut("H", "10mm"));
            text.add(item("4mm", "26mm", 12, w.getString("startaddr") + " 至 " + w.getString("dest")));
            text.add(item("4mm", "32mm", 10, "收货：" + w.getString("rec") + " " + w.getString("rlink") + " " + w.getString("tel")));
            text.add(item("4mm", "38mm", 10, "货物：" + w.getString("pd")));
            text.add(item("52mm", "38mm", 12, "{page}/" + m));
            JSONObject line = new JSONObject(true).fluentPut("L", "0mm").fluentPut("T", "24mm").fluentPut("W", 287).fluentPut("H", 1);
            JSONObject data = new JSONObject(true);
            data.put("page", page);
            data.put("copies", new JSONArray(List.of(a, b)));
            data.put("text", text);
            data.put("line", new JSONArray(List.of(line)));
            return ErpStub.ok(data);
        });
    }

    /** One page of the rows that hold the key: {page, pc, list}. */
    private static JSONObject page(ErpStub.Request req, List<JSONObject> all, Function<JSONObject, JSONArray> rowOf) {
        JSONArray rows = new JSONArray();
        for (JSONObject o : all) {
            JSONArray r = rowOf.apply(o);
            if (has(r, req.get("key"))) rows.add(r);
        }
        if (rows.isEmpty()) return ErpStub.fail("没有符合条件的记录");
        return ErpStub.ok(ErpStub.page(rows, Math.max(1, num(req.get("page"))), PAGE));
    }

    private static boolean has(JSONArray row, String key) {
        for (Object v : row) if (String.valueOf(v).contains(key)) return true;
        return false;
    }

    private static JSONObject item(String l, String t, int size, String v) {
        return new JSONObject(true).fluentPut("L", l).fluentPut("T", t).fluentPut("S", size).fluentPut("V", v);
    }

    private static int num(String v) {
        try {
            return (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
