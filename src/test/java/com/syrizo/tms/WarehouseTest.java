package com.syrizo.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.utils.LocalSys;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Jobs 14 and 15: inbound and outbound warehouse scans against the stand-in. */
public class WarehouseTest extends AppTest {

    /** Scans as the scanner does and waits until the lookup thread or post has been answered. */
    private void scan(BaseActivity a, String code) {
        a.onScanSuccess(code);
        waitUntil(() -> settled() && (LocalSys.waitingDialog == null || !LocalSys.waitingDialog.isShowing()));
    }

    private String tip() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private String text(BaseActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String info(BaseActivity a, String tag) {
        return ((TextView) a.findViewById(R.id.WB_Info).findViewWithTag(tag)).getText().toString();
    }

    /** Clicks a button of the latest alert dialog; its buttons are swapped: negative confirms. */
    private void answer(boolean confirm) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(confirm ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String row(BaseActivity a, int r, String key) {
        return a.mTableView.getValue(r, key);
    }

    @Test
    public void inboundScanJob() {
        InboundActivity a = openModule("wang", "入库扫描");
        assertEquals("正在入库", text(a, R.id.Txt_Loc));
        scan(a, "WB100003-1");
        scan(a, "WB100003-2");
        scan(a, "WB100006-1");
        // the second label of WB100003 came from TmData's local table
        assertEquals(2, count("TmInfo/qwb"));
        assertEquals(2, a.mTableView.getCount());
        assertEquals("WB100003", row(a, 0, "bno"));
        assertEquals("2", row(a, 0, "scan"));
        assertEquals("WB100003-2", row(a, 0, "_bar"));
        assertEquals("1", row(a, 1, "scan"));
        assertEquals("2票3件320KG0.8方", text(a, R.id.Txt_Stats));
        assertEquals("南京鼓楼服装公司", info(a, "rec"));

        scan(a, "WB100003-1");
        assertEquals("货物标签重复扫描", tip());
        assertEquals(2, count("TmInfo/qwb"));

        scan(a, "PK000001");
        assertEquals(3, a.mTableView.getCount());
        assertEquals("3", row(a, 2, "scan"));
        assertEquals("3票6件441KG1.6方", text(a, R.id.Txt_Stats));
        scan(a, "PK000001");
        assertEquals("打包标签重复扫描", tip());

        scan(a, "KW0001");
        Map<String, String> post = stub.lastPost("TmInbound/save");
        assertEquals("1", post.get("stp"));
        assertEquals("KW0001", post.get("loc"));
        JSONObject d = JSON.parseObject(post.get("d"));
        assertEquals(7, d.size());
        assertEquals("103", d.getString("WB100003-2"));
        assertEquals("101", d.getString("WB100001-3"));
        assertEquals("0", d.getString("PK000001"));
        assertEquals("入库成功：KW0001，3票6件", tip());
        assertEquals("已入库", stub.find("waybills", "wid", 101).getString("status"));
        assertEquals(0, a.mTableView.getCount());
        assertEquals("0票0件0KG0方", text(a, R.id.Txt_Stats));
        assertEquals("", info(a, "bno"));
    }
}
