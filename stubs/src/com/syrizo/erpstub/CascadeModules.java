/*
 * Stand-in for the company ERP server: the cascading address list and a stored picture
 * (see ErpStub).
 */
package com.syrizo.erpstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.TreeSet;

import javax.imageio.ImageIO;

class CascadeModules {
    static void register(ErpStub s) {
        // Waybill/saddr: the customer's (cuid) address options one level below the keys p1, p2, ...
        // Rows are [name, full address so far].
        s.module("Waybill/saddr", req -> {
            Object node = s.db.getJSONObject("saddr").get(req.get("cuid"));
            if (node == null) return ErpStub.fail("客户没有地址资料");
            String path = "";
            for (int i = 1; req.params.containsKey("p" + i); i++) {
                String key = req.get("p" + i);
                node = node instanceof JSONObject ? ((JSONObject) node).get(key) : null;
                if (node == null) return ErpStub.fail("没有下级地址：" + path + key);
                path += key;
            }
            if (path.isEmpty()) return ErpStub.fail("缺少上级地址");
            Collection<?> names = node instanceof JSONObject ? new TreeSet<>(((JSONObject) node).keySet()) : (JSONArray) node;
            JSONArray rows = new JSONArray();
            for (Object name : names) {
                JSONArray row = new JSONArray();
                row.add(name);
                row.add(path + name);
                rows.add(row);
            }
            return ErpStub.ok(rows);
        });
        // An uploaded sign-off picture, served to GETs of its path as uploads are.
        s.stored.put("/Uploads/rtnphoto/WB100001-1.png", picture(24, 16));
    }

    private static byte[] picture(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, x < w / 2 ? 0x3366CC : 0xFFFFFF);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
