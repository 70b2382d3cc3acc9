package com.syrizo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.syrizo.tms.AppTest;

import org.junit.Test;

import java.util.HashMap;

/** The label, cache and table rules the warehouse scans (jobs 14, 15) rest on. */
public class ScanRulesTest extends AppTest {
    /**
     * Arguments are key, value pairs; an odd count throws.
     */
    private static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void labelsAreParsedByTheUsersRules() {
        // IsPos must match the whole label; an empty rule accepts no label.
        LocalSys.PosRegex = "^KW\\d{4}$";
        assertTrue(LocalSys.IsPos("KW0001"));
        assertFalse(LocalSys.IsPos("KW00012"));
        LocalSys.PosRegex = "";
        assertFalse(LocalSys.IsPos("KW0001"));

        // wang's rule takes the whole piece label; its -N suffix goes only when asked
        LocalSys.RegBillRegex(stub.find("users", "user", "wang").getString("billrg"));
        // The label is trimmed; with true, bno loses the -N suffix and _bar keeps the full label.
        HashMap<String, String> n = LocalSys.ParseNo(" WB100001-12 ", true);
        assertEquals("WB100001", n.get("bno"));
        assertEquals("WB100001-12", n.get("_bar"));
        assertEquals("WB100001-12", LocalSys.ParseNo("WB100001-12").get("bno"));
        assertNull(LocalSys.ParseNo("XX100001", true));
        assertNull(LocalSys.ParseNo("", true));

        // several rules fill several fields, each with its capture group
        LocalSys.RegBillRegex("{\"^(WB\\\\d{6})\":\"bno\",\"(SO-\\\\d{4})$\":\"sbno\"}");
        n = LocalSys.ParseNo("WB100001|SO-8801", true);
        assertEquals("WB100001", n.get("bno"));
        assertEquals("SO-8801", n.get("sbno"));
        // a plain rule is a bill number rule; a broken map leaves none, so any code is a bill number
        LocalSys.RegBillRegex("^WB\\d{6}$");
        assertEquals("bno", LocalSys.BillRegexs.get("^WB\\d{6}$"));
        // The suffix is not removed before matching, so the anchored rule fails.
        assertNull(LocalSys.ParseNo("WB100001-1", true));
        // JSON that does not parse leaves no rules at all.
        LocalSys.RegBillRegex("{\"^WB");
        assertTrue(LocalSys.BillRegexs.isEmpty());
        assertEquals("AB12", LocalSys.ParseNo("AB12-3", true).get("bno"));

        // without rules a URL code gives its last key and value
        LocalSys.RegBillRegex("");
        assertEquals("SO-8801", LocalSys.ParseNo("http://erp-host.example/q?sbno=SO-8801").get("sbno"));
        n = LocalSys.ParseNo("https://erp-host.example/wb/bno/WB100001-2/", true);
        assertEquals("WB100001", n.get("bno"));
        assertEquals("https://erp-host.example/wb/bno/WB100001-2/", n.get("_bar"));
        // A URL without any key and value pair gives null.
        assertNull(LocalSys.ParseNo("http://erp-host.example", true));

        // a suffix is a separator and one to three digits
        assertEquals("AB12", LocalSys.lblNo("AB12", true));
        // A separator may be - or _, and four digits are no suffix.
        assertEquals("AB12", LocalSys.lblNo("AB12_003", true));
        assertEquals("AB12-1234", LocalSys.lblNo("AB12-1234", true));
        assertEquals("AB12-3", LocalSys.lblNo("AB12-3", false));
    }

    @Test
    public void waybillCacheAnswersBeforeTheServer() {
        savedLogin("wang");
        TmData td = new TmData(app, 0);
        // A scan without a number key gives null and an error; an unknown number gives an empty
        // list.
        assertNull(td.FetchWb(map("cno", "C1")));
        assertEquals("当前条码不包含单号信息", td.error);
        assertTrue(td.FetchWb(map("bno", "WB999999")).isEmpty());
        assertEquals("没有找到运单", td.error);

        // a looked-up waybill is found again by any of its numbers, the scan's values on top
        assertEquals("101", td.FetchWb(map("bno", "WB100001", "_bar", "WB100001-1")).get(0).get("wid"));
        // Only the first lookup reaches the server; the second is answered from the cache, as the
        // unchanged call count shows.
        assertEquals("0", stub.lastPost("TmInfo/qwb").get("qtp"));
        int calls = count("TmInfo/qwb");
        HashMap<String, String> row = td.FetchWb(map("sbno", "SO-8801", "_bar", "SO-8801/2")).get(0);
        assertEquals(calls, count("TmInfo/qwb"));
        assertEquals("WB100001", row.get("bno"));
        assertEquals("SO-8801/2", row.get("_bar"));
        // A successful lookup resets error to an empty string.
        assertEquals("", td.error);

        // the first copy of a waybill stays; Init empties the table
        td.AddWb(JSON.parseObject("{\"wid\":\"101\",\"bno\":\"WB100001\",\"rec\":\"X\"}"));
        assertEquals("北京海淀科技公司", td.GetWb("101").get("rec"));
        td.Init();
        assertNull(td.GetWb("101"));
    }

    @Test
    public void localTableRules() {
        DbUtils db = new DbUtils(app);
        HashMap<String, Integer> cols = new HashMap<>();
        cols.put("idx", 19);
        cols.put("name", 100);
        cols.put("city", 100);
        db.createTable("t", cols);
        // quotes are kept, keys that are no column are left out, a missing column is ''
        db.replace("t", map("idx", "1", "name", "O'Neil", "other", "x"));
        assertEquals("", db.select("t", map("name", "O'Neil")).get(0).get("city"));
        db.replace("t", map("idx", "1", "name", "B"));
        db.replace("t", map("idx", "2", "name", "C"));
        assertEquals(2, db.select("t", map()).size());
        // An empty condition deletes nothing.
        db.delete("t", map());
        assertEquals(2, db.select("t", map()).size());
        db.delete("t", map("name", "B"));
        assertEquals("C", db.select("t", map()).get(0).get("name"));
        // Creating an existing table again empties it.
        db.createTable("t", cols);
        assertTrue(db.select("t", map()).isEmpty());
        db.closeDb();
    }
}
