/*
 * Stand-in for the company ERP server: login, session, user profile, company code and app version
 * (see ErpStub).
 */
package com.syrizo.erpstub;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Registers login, session, profile, company-code and version handlers on ErpStub, with Login and
 * the /app routes through openModule. Login checks the pass, gets a token from s.login and returns
 * only the rule keys that the user record has. The version route serves the highest version,
 * comparing dotted parts as numbers and counting a missing part as 0, so 1.10 beats 1.9.
 */
class AuthModules {
    static void register(ErpStub s) {
        s.openModule("Login", req -> {
            JSONObject u = s.find("users", "user", req.get("user"));
            if (u == null) return ErpStub.fail("用户不存在");
            if (!u.getString("pass").equals(req.get("pass"))) return ErpStub.fail("密码错误");
            String token = s.login(u.getString("user"));
            JSONObject data = new JSONObject(true);
            data.put("name", u.getString("name"));
            data.put("mp", u.getString("mp"));
            data.put("city", u.getString("city"));
            data.put("verify", token);
            data.put("ltime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            for (String key : new String[]{"modules", "posrg", "boxrg", "billrg", "scansvr", "scancode"}) {
                if (u.containsKey(key)) data.put(key, u.getString(key));
            }
            return ErpStub.ok(data);
        });
        s.module("Index", req -> {
            JSONObject data = new JSONObject(true);
            data.put("user", req.user.getString("user"));
            return ErpStub.ok(data);
        });
        s.module("Login/logout", req -> {
            s.tokens.remove(req.token);
            return ErpStub.ok(null);
        });
        s.module("User", req -> {
            JSONObject u = req.user;
            JSONObject data = new JSONObject(true);
            data.put("user", u.getString("user"));
            data.put("uid", u.getString("uid"));
            data.put("nwname", u.getString("nwname"));
            data.put("dep", u.getString("dep"));
            data.put("mp", u.getString("mp"));
            data.put("addr", u.getString("addr"));
            return ErpStub.ok(data);
        });
        s.openModule("/app/code", req -> ErpStub.ok(s.db.getJSONObject("company").getString("code")));
        s.openModule("/app/ver/c/tmsapp", req -> {
            JSONObject newest = null;
            for (JSONObject v : s.list("versions")) {
                if (newest == null || compare(v.getString("ver"), newest.getString("ver")) > 0) newest = v;
            }
            if (newest == null) return ErpStub.fail("没有版本信息");
            // The archive served is a plain zip, not this app signed with its key.
            s.stored.put(newest.getString("path"), archive(newest));
            JSONObject data = new JSONObject(true);
            data.put("ver", newest.getString("ver"));
            data.put("url", "http://my." + s.db.getJSONObject("company").getString("domain") + newest.getString("path"));
            return ErpStub.ok(data);
        });
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static byte[] archive(JSONObject ver) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("notes.txt"));
            zip.write(("版本 " + ver.getString("ver") + "：" + ver.getString("notes")).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
