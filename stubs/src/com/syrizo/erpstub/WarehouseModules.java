/*
 * Stand-in for the company ERP server: the warehouse scans (see ErpStub). Waybill and
 * pack lookups, inbound / packing and outbound batches. Packs come from stubs/seed/warehouse.json
 * and from packing batches stored by TmInbound/save.
 */
package com.syrizo.erpstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

class WarehouseModules {
    private static final String[] FIELDS = {"wid", "bno", "sbno", "tno", "cuname", "crname", "dest", "rec", "rlink", "pd", "w", "v", "m"};

    static void register(ErpStub s) {
        s.module("TmInfo/qwb", req -> {
            JSONObject w = s.bill(req, "tno", "sbno", "bno");
            return w == null ? ErpStub.fail("没有找到运单") : ErpStub.ok(ErpStub.pick(w, FIELDS));
        });
        s.module("TmInfo/qpk", req -> {
            JSONObject pack = s.find("packs", "pk", req.get("pkno"));
            if (pack == null) return ErpStub.fail("打包标签不存在：" + req.get("pkno"));
            JSONArray data = new JSONArray();
            for (Object o : pack.getJSONArray("pieces")) {
                JSONObject piece = (JSONObject) o;
                JSONObject w = ErpStub.pick(s.find("waybills", "wid", piece.getString("wid")), FIELDS);
                w.put("_pk", pack.getString("pk"));
                w.put("_bar", piece.getString("bar"));
                data.add(w);
            }
            return ErpStub.ok(data);
        });
        s.module("TmInbound/save", req -> save(s, req, req.get("stp").equals("2") ? "打包" : "入库"));
        s.module("TmOutbound/save", req -> save(s, req, "出库"));
    }

    /** Stores a batch (label -> wid, packs -> "0"); packing (stp 2) makes the location label a new pack. */
    private static JSONObject save(ErpStub s, ErpStub.Request req, String kind) {
        JSONObject d = req.get("d").isEmpty() ? new JSONObject() : JSON.parseObject(req.get("d"));
        if (d.isEmpty()) return ErpStub.fail("没有扫描数据");
        String loc = req.get("loc");
        if (kind.equals("打包") && s.find("packs", "pk", loc) != null) return ErpStub.fail("打包标签已使用：" + loc);
        JSONArray pieces = new JSONArray();
        Set<String> wids = new HashSet<>();
        for (String bar : d.keySet()) {
            String wid = d.getString(bar);
            if (wid.equals("0")) continue;
            JSONObject w = s.find("waybills", "wid", wid);
            if (w == null) return ErpStub.fail("运单不存在：" + bar);
            wids.add(wid);
            JSONObject p = new JSONObject(true);
            p.put("bar", bar);
            p.put("wid", Integer.valueOf(wid));
            pieces.add(p);
        }
        for (String wid : wids) {
            JSONObject w = s.find("waybills", "wid", wid);
            if (!kind.equals("打包")) w.put("status", kind.equals("入库") ? "已入库" : "已出库");
            if (kind.equals("入库")) w.put("loc", loc);
        }
        JSONObject batch = new JSONObject(true);
        batch.put("kind", kind);
        batch.put("sn", req.get("sn"));
        batch.put("loc", loc);
        batch.put("user", req.user.getString("user"));
        batch.put("d", d);
        s.db.getJSONArray("warehouse_batches").add(batch);
        if (kind.equals("打包")) {
            JSONObject pack = new JSONObject(true);
            pack.put("pk", loc);
            pack.put("pieces", pieces);
            s.db.getJSONArray("packs").add(pack);
        }
        return ErpStub.reply(1, String.format("%s成功：%s%d票%d件", kind, loc.isEmpty() ? "" : loc + "，", wids.size(), pieces.size()), null);
    }
}
