/*
 * Stand-in for the company ERP server: arrival (TmArrive/*), delivery sign-off (TmDeliver/index,
 * Deliver/save) and photo upload (Rtnphoto) (see ErpStub). Seed:
 * stubs/seed/arrive.json, per waybill wid: "arrivals" (istrip, isps, isth, atime = time received,
 * empty while pending) and "deliveries" (status: below 5 not out for delivery, 5-7 out for
 * delivery, 8 signed; badge, signer, papers, podtip).
 */
package com.syrizo.erpstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers the arrival, delivery and photo handlers on ErpStub. Each handler finds its arrival or
 * delivery record by the waybill's wid, and the saves also check that the posted tid matches the
 * waybill's. TmArrive/save writes isps, isth and atime; a non-empty atime moves a row from listjd
 * to listdp, which sorts rows newest atime first. Deliver/save raises status to at least 8, and
 * Rtnphoto checks every file name before it stores any file.
 */
class ArriveModules {
    static final int PAGE = 4;
    /** Photo names: <kind>##<wid>##<name>.jpg */
    static final Pattern PHOTO = Pattern.compile("(\\d+)##(\\d+)##(.+)\\.jpg");

    static void register(ErpStub s) {
        s.module("TmArrive/listjd", req -> list(s, req, false));
        s.module("TmArrive/listdp", req -> list(s, req, true));
        s.module("TmArrive/query", req -> {
            JSONObject w = s.bill(req, "tid", "wid", "bno", "sbno", "tno");
            JSONObject a = w == null ? null : s.find("arrivals", "wid", w.getString("wid"));
            if (a == null) return ErpStub.fail("没有待到达接收的运单：" + req.get("_bar"));
            JSONObject data = ErpStub.pick(w, "tid", "wid", "bno", "sbno", "cuname", "dest", "rec", "rlink", "pd", "m", "w", "v");
            data.putAll(ErpStub.pick(a, "isps", "isth", "istrip"));
            return ErpStub.ok(data);
        });
        s.module("TmArrive/save", req -> {
            JSONObject a = s.find("arrivals", "wid", req.get("wid"));
            JSONObject w = s.find("waybills", "wid", req.get("wid"));
            if (a == null || w == null || !w.getString("tid").equals(req.get("tid"))) return ErpStub.fail("运单不存在");
            if (!req.get("isps").matches("[01]") || !req.get("isth").matches("[01]")) return ErpStub.fail("请选择是否派送和是否提货");
            a.put("isps", Integer.parseInt(req.get("isps")));
            a.put("isth", Integer.parseInt(req.get("isth")));
            a.put("atime", ErpStub.now());
            return ErpStub.ok(null);
        });
        s.module("TmDeliver/index", req -> {
            JSONObject w = s.bill(req, "tid", "wid", "bno", "sbno", "tno");
            JSONObject d = w == null ? null : s.find("deliveries", "wid", w.getString("wid"));
            if (d == null) return ErpStub.fail("没有找到派送任务");
            JSONObject data = ErpStub.pick(w, "tid", "wid", "bno", "sbno", "rec", "rlink", "m");
            data.putAll(ErpStub.pick(d, "status", "badge", "signer", "papers", "podtip"));
            return ErpStub.ok(data);
        });
        s.module("Deliver/save", req -> {
            JSONObject d = s.find("deliveries", "wid", req.get("wid"));
            JSONObject w = s.find("waybills", "wid", req.get("wid"));
            if (d == null || w == null || !w.getString("tid").equals(req.get("tid"))) return ErpStub.fail("没有找到派送任务");
            if (d.getIntValue("status") < 5) return ErpStub.fail("运单尚未派送，不可签收");
            if (req.get("signer").trim().isEmpty()) return ErpStub.fail("请填写签收人");
            for (String key : new String[]{"signer", "papers", "podtip"}) d.put(key, req.get(key));
            d.put("badge", "1".equals(req.get("badge")) ? 1 : 0);
            d.put("status", Math.max(8, d.getIntValue("status")));
            d.put("stime", ErpStub.now());
            return ErpStub.ok(null);
        });
        s.module("Rtnphoto", req -> {
            if (req.files.isEmpty()) return ErpStub.fail("没有收到上传的照片");
            for (String name : req.files.keySet()) {
                Matcher m = PHOTO.matcher(name);
                if (!m.matches() || s.find("waybills", "wid", m.group(2)) == null) return ErpStub.fail("无法识别的照片：" + name);
            }
            JSONArray paths = new JSONArray();
            for (Map.Entry<String, byte[]> f : req.files.entrySet()) {
                s.stored.put("/Uploads/" + f.getKey(), f.getValue());
                paths.add("/Uploads/" + f.getKey());
            }
            return ErpStub.ok(paths);
        });
    }

    /** Pending (atime empty) or received waybills, newest first, a page of PAGE rows. */
    private static JSONObject list(ErpStub s, ErpStub.Request req, boolean done) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject a : s.list("arrivals")) if (a.getString("atime").isEmpty() != done) found.add(a);
        if (found.isEmpty()) return ErpStub.fail(done ? "没有已接收的运单" : "没有待接收的运单");
        if (done) found.sort((x, y) -> y.getString("atime").compareTo(x.getString("atime")));
        int page = req.get("page").matches("\\d+") ? Math.max(1, Integer.parseInt(req.get("page"))) : 1;
        if (page > (found.size() + PAGE - 1) / PAGE) return ErpStub.fail("没有更多数据了");
        JSONArray rows = new JSONArray();
        for (JSONObject a : found) {
            JSONArray row = ErpStub.row(s.find("waybills", "wid", a.getString("wid")), "bno", "dest", "rec", "m");
            if (done) row.add(a.getString("atime"));
            rows.add(row);
        }
        return ErpStub.ok(ErpStub.page(rows, page, PAGE));
    }
}
