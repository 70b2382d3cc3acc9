/*
 * Robolectric tests of the waybill entry screen, run as user zhang, with each assert reading back
 * what the screen posted to `stub` or what `stub` stored. Every test calls open() first, which
 * sets the activity field `a` and waits for the first page of the customer popup. The helpers find
 * form fields by tag, click rows in the popup lists and enter bill numbers through the search key.
 * The tests cover saving and printing labels into the stream from printer(), paging and searching
 * customers, orders, used and free bill numbers, save checks and a missing printer.
 */
package com.syrizo.tms;

import static com.syrizo.module.printer.LabelPrintTest.printer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

public class WaybillTest extends AppTest {
    /**
     * The activity under test, set again by open() at the start of each test; all helpers read it,
     * so open() must run first.
     */
    private WaybillActivity a;

    private void open() {
        a = openModule("zhang", "运单录入");
        // Opening shows the customer popup and posts its first page; waiting for exactly one
        // Waybill/customs call with nothing pending makes later lastPost checks see that call.
        waitUntil(() -> count("Waybill/customs") == 1 && settled());
    }

    private TextView field(String tag) {
        return a.findViewById(R.id.WB_Form).findViewWithTag(tag);
    }

    /**
     * Works only while the popup is shown: after a pick, a.popup is null.
     */
    private ListView list(int id) {
        return a.popup.getContentView().findViewById(id);
    }

    private void pick(int id, int row) {
        ListView l = list(id);
        // List positions count header rows, so the data row is shifted past them: with one header,
        // row 0 is clicked at position 1.
        int pos = row + l.getHeaderViewsCount();
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
    }

    private void bill(String no) {
        TextView t = a.findViewById(R.id.Edt_BillCode);
        t.setText(no);
        // The search key starts the lookup; waitReply returns once Waybill/index has answered, so
        // the form already shows the result.
        waitReply("Waybill/index", () -> t.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
    }

    @Test
    public void entersSavesAndPrintsTwoLabels() throws Exception {
        open();
        assertEquals("1", stub.lastPost("Waybill/customs").get("page"));
        pick(R.id.CustomView, 0);
        // Picking a customer closes the popup and copies its name and product into the form.
        assertNull(a.popup);
        assertEquals("华东电子有限公司", text(a, R.id.Txt_Cuname));
        assertEquals("电子元件", field("product").getText().toString());
        bill("WB200001");
        assertEquals("当前单号可以使用", text(a, R.id.Txt_Tip));
        field("destaddr").setText("广州");
        // With destination 广州, the receiver lookup for the chosen customer returns one match.
        waitReply("Waybill/rec", () -> a.findViewById(R.id.Txt_Dest).performClick());
        assertEquals(1, list(R.id.Pop_List).getAdapter().getCount());
        pick(R.id.Pop_List, 0);
        assertEquals("广州天河商贸公司", field("receiver").getText().toString());
        assertEquals("13511110002", field("recmp").getText().toString());
        field("mount").setText("3");
        // Turning Base_Action on, its label reads 打印标签, makes the save below open the label
        // dialog; saveNeedsCustomer... leaves it off and gets no dialog.
        a.findViewById(R.id.Base_Action).performClick();
        assertEquals("打印标签", text(a, R.id.Base_Action));
        // The printer stream must exist before saving, because printing follows the save.
        ByteArrayOutputStream socket = printer(1536);
        waitReply("Waybill/save", () -> a.findViewById(R.id.Txt_Save).performClick());
        JSONObject w = stub.find("waybills", "bno", "WB200001");
        assertEquals(a.wid, w.getIntValue("wid"));
        // The mount of 3 is stored as both m and qty.
        assertEquals("[1, 上海, 广州, 广州天河商贸公司, 韩梅梅, 电子元件, 3, 3]", String.valueOf(java.util.Arrays.asList(w.getString("cuid"),
                w.getString("startaddr"), w.getString("dest"), w.getString("rec"), w.getString("rlink"), w.getString("pd"), w.get("m"), w.get("qty"))));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        ((SeekBar) d.findViewById(R.id.Print_LabelEnd)).setProgress(2);
        waitReply("Waybill/label", () -> d.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals("1-2", stub.lastPost("Waybill/label").get("pstart") + "-" + stub.lastPost("Waybill/label").get("pend"));
        String cpcl = socket.toString("GB2312");
        // A limit of -1 keeps the empty tail, so text ending in two PRINT lines splits into 3
        // parts, which means 2 labels.
        assertEquals(2, cpcl.split("\r\nPRINT\r\n", -1).length - 1);
        assertTrue(cpcl, cpcl.startsWith("! 0 200 200 393 1\r\n"));
        assertTrue(cpcl, cpcl.contains("BARCODE 128 1 20 78 31 78 WB200001\r\n"));
        assertTrue(cpcl, cpcl.contains(" 1/3\r\n") && cpcl.contains(" 2/3\r\n"));
        assertEquals("已完成打印", toast());
    }

    @Test
    public void customersRefreshAndPageAndOrdersFillTheForm() throws Exception {
        open();
        ListView l = list(R.id.CustomView);
        // Adapter counts here include 2 rows that are not customers, so page 1 brought 10
        // customers.
        assertEquals(10, l.getAdapter().getCount() - 2);
        for (int page = 2; page <= 3; page++) {
            // Scrolling to the last customer row loads the next page, first page 2 and then page
            // 3.
            waitReply("Waybill/customs", () -> l.setSelection(l.getCount() - 2));
            assertEquals(String.valueOf(page), stub.lastPost("Waybill/customs").get("page"));
        }
        // 10 + 10 + 5 = 25 customers after three pages.
        assertEquals(25, l.getAdapter().getCount() - 2);
        l.setSelection(l.getCount() - 2); // the last page: no more loads
        waitUntil(this::settled);
        // The pause gives a late load time to start; settled is checked again, so the count of 3
        // would catch it.
        Thread.sleep(100);
        waitUntil(this::settled);
        assertEquals(3, count("Waybill/customs"));
        ((TextView) a.popup.getContentView().findViewById(R.id.Custom_Key)).setText("纺织");
        // A keyword search starts again at page 1 and leaves one matching customer.
        waitReply("Waybill/customs", () -> a.popup.getContentView().findViewById(R.id.Custom_Query).performClick());
        assertEquals("1", stub.lastPost("Waybill/customs").get("page"));
        assertEquals(1, l.getAdapter().getCount() - 2);
        ((TextView) a.popup.getContentView().findViewById(R.id.Custom_Key)).setText("");
        TabLayout tabs = a.popup.getContentView().findViewById(R.id.Tab_Rule);
        // Tab 1 fills the same CustomView list with orders.
        waitReply("Waybill/orders", () -> tabs.getTabAt(1).select());
        ListView orders = list(R.id.CustomView);
        assertEquals(3, orders.getAdapter().getCount() - 2);
        pick(R.id.CustomView, 1);
        assertEquals("DD240302", field("odno").getText().toString());
        assertEquals("苏南机械制造厂", text(a, R.id.Txt_Cuname));
        assertEquals("齿轮箱", field("product").getText().toString());
        bill("WB200002");
        field("mount").setText("1");
        waitReply("Waybill/save", () -> a.findViewById(R.id.Txt_Save).performClick());
        // The save sends the picked order's oid and the cuid of its customer.
        assertEquals("9002", stub.lastPost("Waybill/save").get("oid"));
        assertEquals("2", stub.lastPost("Waybill/save").get("cuid"));
    }

    @Test
    public void usedNumberLoadsItsWaybillAndFreeNumberStartsANewOne() {
        open();
        a.popup.getContentView().findViewById(R.id.Pop_Close).performClick();
        // The piece label WB100003-2 is looked up by its bill number, without the -2 suffix.
        waitReply("Waybill/index", () -> a.onScanSuccess("WB100003-2"));
        assertEquals("WB100003", stub.lastPost("Waybill/index").get("bno"));
        assertEquals("成都武侯机电公司", field("receiver").getText().toString());
        assertEquals("2", field("mount").getText().toString());
        assertEquals("苏南机械制造厂", text(a, R.id.Txt_Cuname));
        // A used number loads its waybill (wid 103) for reprinting.
        assertEquals("打印标签", text(a, R.id.Txt_Save));
        assertEquals("单号已被使用", toast());
        assertEquals(103, a.wid);
        bill("WB300001");
        // A free number starts a new waybill: wid goes back to 0 and the receiver is cleared, but
        // the number and the customer are kept.
        assertEquals(0, a.wid);
        assertEquals("WB300001", text(a, R.id.Edt_BillCode));
        assertEquals("", field("receiver").getText().toString());
        assertEquals("苏南机械制造厂", text(a, R.id.Txt_Cuname));
        assertEquals("保存运单", text(a, R.id.Txt_Save));
        // the customer of the loaded waybill stays chosen: its receivers are offered
        waitReply("Waybill/rec", () -> a.findViewById(R.id.Txt_Dest).performClick());
        assertEquals("2", stub.lastPost("Waybill/rec").get("cuid"));
        assertEquals(2, list(R.id.Pop_List).getAdapter().getCount());
    }

    @Test
    public void saveNeedsCustomerAndWithoutPrintingStartsTheNextWaybill() {
        open();
        a.popup.getContentView().findViewById(R.id.Pop_Close).performClick();
        // With no customer or order chosen, save and the receiver lookup are refused with toasts
        // and post nothing.
        a.findViewById(R.id.Txt_Save).performClick();
        assertEquals("请选择客户或订单", toast());
        a.findViewById(R.id.Txt_Dest).performClick();
        assertEquals("请先选择客户或订单", toast());
        waitUntil(this::settled);
        assertEquals("[Index, Waybill/customs]", stub.calls.toString());
        waitReply("Waybill/customs", () -> a.findViewById(R.id.Txt_Cuname).performClick());
        // Row 2 is 浙北纺织集团, which is checked at the end.
        pick(R.id.CustomView, 2);
        bill("WB200003");
        waitReply("Waybill/save", () -> a.findViewById(R.id.Txt_Save).performClick());
        assertEquals("请输入件数", toast());
        field("mount").setText("4");
        waitReply("Waybill/save", () -> a.findViewById(R.id.Txt_Save).performClick());
        // With Base_Action off, a good save opens no dialog and clears the form for the next
        // waybill, keeping the customer.
        assertEquals("保存运单成功", toast());
        assertEquals("4", stub.find("waybills", "bno", "WB200003").getString("m"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, a.wid);
        assertEquals("", field("mount").getText().toString());
        assertEquals("浙北纺织集团", text(a, R.id.Txt_Cuname));
        // the save emptied the customer list: the field starts again at page 1
        waitReply("Waybill/customs", () -> a.findViewById(R.id.Txt_Cuname).performClick());
        assertEquals("1", stub.lastPost("Waybill/customs").get("page"));
        assertEquals(10, list(R.id.CustomView).getAdapter().getCount() - 2);
    }

    @Test
    public void printerMissingIsToldAndNothingIsSent() throws Exception {
        open();
        // WB100001 is a used number, so a click on Txt_Save goes straight to printing.
        bill("WB100001");
        a.findViewById(R.id.Txt_Save).performClick();
        assertEquals("请先打开蓝牙", toast());
        ByteArrayOutputStream socket = printer(0x200);
        // Once printer() has run, the click gets past the Bluetooth check but finds no paired
        // printer.
        a.findViewById(R.id.Txt_Save).performClick();
        assertTrue(toast().startsWith("没有已配对的蓝牙打印机"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        waitUntil(this::settled);
        // No label request was made and no byte reached the stream.
        assertEquals(0, count("Waybill/label"));
        assertEquals(0, socket.size());
    }
}
