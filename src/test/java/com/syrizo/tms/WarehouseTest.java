/*
 * Covers inbound, packing and outbound warehouse scans, where labels build a table of waybills and
 * a location or pack code sends the batch. scan calls onScanSuccess and waits until work has
 * settled and any waiting dialog is hidden, so each check sees a finished lookup. answer and
 * cancel close the latest question with a button or by cancelling, then idle the looper. Counting
 * TmInfo/qwb shows which labels were looked up remotely.
 */
package com.syrizo.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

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

    /** Clicks a button of the latest alert dialog; its buttons are swapped: negative confirms. */
    private void answer(boolean confirm) {
        // The dialog must still be showing, so an old dialog from an earlier step cannot be
        // answered by mistake.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(confirm ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Leaves the latest alert dialog with the back key. */
    private void cancel() {
        // Cancelling takes the path the back key takes, which these screens treat apart from the
        // negative answer.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
    }

    private String row(BaseActivity a, int r, String key) {
        return a.mTableView.getValue(r, key);
    }

    @Test
    public void inboundScanJob() {
        InboundActivity a = openModule("wang", "入库扫描");
        assertEquals("正在入库", text(a, R.id.Txt_Loc));
        // Three labels over two waybills give two rows. WB100003 shows scan 2, with its latest
        // label in _bar.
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
        assertEquals("南京鼓楼服装公司", tag(a, R.id.WB_Info, "rec"));

        // A label scanned again only toasts; the qwb count stays at 2.
        scan(a, "WB100003-1");
        assertEquals("货物标签重复扫描", toast());
        assertEquals(2, count("TmInfo/qwb"));

        // a label scanned on its own counts once when its pack follows
        scan(a, "WB100001-1");
        scan(a, "PK000001");
        assertEquals(3, a.mTableView.getCount());
        assertEquals("3", row(a, 2, "scan"));
        assertEquals("3票6件441KG1.6方", text(a, R.id.Txt_Stats));
        scan(a, "PK000001");
        assertEquals("打包标签重复扫描", toast());

        // The location code sends stp 1, loc KW0001 and d, a JSON map of 7 labels to waybill ids:
        // two from WB100003, WB100006-1, three from WB100001 and the pack mapped to 0.
        scan(a, "KW0001");
        Map<String, String> post = stub.lastPost("TmInbound/save");
        assertEquals("1", post.get("stp"));
        assertEquals("KW0001", post.get("loc"));
        JSONObject d = JSON.parseObject(post.get("d"));
        assertEquals(7, d.size());
        assertEquals("103", d.getString("WB100003-2"));
        assertEquals("101", d.getString("WB100001-3"));
        assertEquals("0", d.getString("PK000001"));
        assertEquals("入库成功：KW0001，3票6件", toast());
        assertEquals("已入库", stub.find("waybills", "wid", 101).getString("status"));
        // After success the table, the totals and the waybill info are cleared.
        assertEquals(0, a.mTableView.getCount());
        assertEquals("0票0件0KG0方", text(a, R.id.Txt_Stats));
        assertEquals("", tag(a, R.id.WB_Info, "bno"));
    }

    @Test
    public void inboundCountMismatchAsksAndHoldsScans() {
        InboundActivity a = openModule("wang", "入库扫描");
        // An unknown waybill adds no row, and a location with an empty table only asks for labels.
        scan(a, "WB999999-1");
        assertEquals("没有找到运单", toast());
        assertEquals(0, a.mTableView.getCount());
        scan(a, "KW0001");
        assertEquals("请先扫描货物标签", toast());
        scan(a, "WB100001-1");
        // One label of a three-piece waybill makes the location scan ask before sending.
        scan(a, "KW0001");
        assertEquals("扫描件数与运单件数不符，\n确定上传数据？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // scans wait while the question is open
        scan(a, "WB100002-1");
        assertEquals(2, count("TmInfo/qwb"));
        answer(false);
        assertEquals(0, count("TmInbound/save"));
        assertEquals(1, a.mTableView.getCount());
        // left with back, the question lets scans in again
        scan(a, "KW0002");
        // Cancelling releases scanning, so WB100002-1 is now looked up. The third question,
        // confirmed, saves with loc KW0002.
        cancel();
        scan(a, "WB100002-1");
        assertEquals(3, count("TmInfo/qwb"));
        scan(a, "KW0002");
        waitReply("TmInbound/save", () -> answer(true));
        assertEquals("KW0002", stub.lastPost("TmInbound/save").get("loc"));
        assertEquals("入库成功：KW0002，2票2件", toast());
        assertEquals(0, a.mTableView.getCount());
    }

    @Test
    public void packingModeMakesAPack() {
        InboundActivity a = openModule("wang", "入库扫描");
        // Tapping the location text switches to packing. There a location code is refused, and
        // only a pack code ends the batch, with stp 2.
        a.findViewById(R.id.Txt_Loc).performClick();
        assertEquals("正在打包", text(a, R.id.Txt_Loc));
        scan(a, "WB100001-2");
        scan(a, "KW0001");
        assertEquals("请扫描打包标签", toast());
        assertEquals(0, count("TmInbound/save"));
        // a pack label finishes the batch, without the count check
        scan(a, "PK000009");
        Map<String, String> post = stub.lastPost("TmInbound/save");
        assertEquals("2", post.get("stp"));
        assertEquals("PK000009", post.get("loc"));
        assertEquals("打包成功：PK000009，1票1件", toast());
        a.findViewById(R.id.Txt_Loc).performClick();
        assertEquals("正在入库", text(a, R.id.Txt_Loc));
        // Back in inbound mode, the new pack expands into its one label, which shows as the _bar
        // of the only row.
        scan(a, "PK000009");
        assertEquals(1, a.mTableView.getCount());
        assertEquals("WB100001-2", row(a, 0, "_bar"));
        assertEquals("1票1件121KG0.8方", text(a, R.id.Txt_Stats));
    }

    @Test
    public void oneRemoteLookupAtATime() {
        InboundActivity a = openModule("wang", "入库扫描");
        // Holding the stub's monitor blocks its replies. Once a thread sits in
        // ErpService.httpPost, the second scan must be refused with the slow-network toast instead
        // of starting another lookup.
        synchronized (stub) {  // the stand-in answers nothing while the test holds it
            a.onScanSuccess("WB100001-1");
            waitUntil(() -> Thread.getAllStackTraces().values().stream().anyMatch(st -> java.util.Arrays.stream(st)
                    .anyMatch(f -> f.getMethodName().equals("httpPost") && f.getClassName().endsWith("ErpService"))));
            a.onScanSuccess("WB100002-1");
            waitUntil(() -> ShadowToast.getLatestToast() != null && toast().equals("当前网络较慢，正在远程查询，请等待..."));
        }
        // After release only the first waybill is added. The refused label is scanned again and
        // makes the second qwb call.
        waitUntil(() -> settled() && a.mTableView.getCount() == 1);
        scan(a, "WB100002-1");
        assertEquals(2, a.mTableView.getCount());
        assertEquals(2, count("TmInfo/qwb"));
    }

    @Test
    public void outboundScanJob() {
        OutboundActivity a = openModule("wang", "出库扫描");
        // Outbound refuses a location code and asks for goods labels.
        scan(a, "KW0001");
        assertEquals("请扫描货物标签", toast());
        // goods of carriers not yet accepted are added only when accepted
        scan(a, "PK000002");
        assertEquals("将【安达快运、顺达物流】承运的货物，添加到允许出库清单中？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither no nor cancel adds anything; only the third scan, answered yes, adds the pack's
        // two waybills, the second with 5 scans.
        answer(false);
        assertEquals(0, a.mTableView.getCount());
        scan(a, "PK000002");
        cancel();
        scan(a, "PK000002");
        answer(true);
        assertEquals(2, a.mTableView.getCount());
        assertEquals("5", row(a, 1, "scan"));
        assertEquals("2票6件100KG1.4方", text(a, R.id.Txt_Stats));
        assertEquals("1", stub.lastPost("TmInfo/qpk").get("qtp"));
        // The latest dialog stays the same object, so a label from an accepted carrier asks
        // nothing; its lookup sends qtp 1.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        scan(a, "WB100001-1");  // 顺达物流 is accepted now
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1", stub.lastPost("TmInfo/qwb").get("qtp"));
        assertEquals("3票7件221KG2.2方", text(a, R.id.Txt_Stats));

        // The first action press is cancelled and scanning still works. The second press,
        // confirmed, saves d with 8 keys and the pack mapped to 0.
        a.findViewById(R.id.Base_Action).performClick();
        cancel();
        scan(a, "WB100001-1");
        assertEquals("货物标签重复扫描", toast());
        a.findViewById(R.id.Base_Action).performClick();
        waitReply("TmOutbound/save", () -> answer(true));
        JSONObject d = JSON.parseObject(stub.lastPost("TmOutbound/save").get("d"));
        assertEquals(8, d.size());
        assertEquals("0", d.getString("PK000002"));
        assertEquals("101", d.getString("WB100001-1"));
        assertEquals("出库成功：3票7件", toast());
        assertEquals(0, a.mTableView.getCount());
        // a new batch asks again for every carrier
        asked = ShadowAlertDialog.getLatestAlertDialog();
        scan(a, "WB100001-2");
        assertNotSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        // a pack the server lists empty
        stub.db.getJSONArray("packs").add(JSON.parseObject("{pk:'PK000008',pieces:[]}"));
        cancel();
        scan(a, "PK000008");
        assertEquals("没有找到相应的业务", toast());
    }
}
