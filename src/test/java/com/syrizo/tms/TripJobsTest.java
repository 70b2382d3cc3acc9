/*
 * Runs the pickup, loading and outsourced shipping screens against the stub and checks both the
 * requests they post and what they show. open waits for each screen's first module request while
 * opening it from the business menu. Each screen keeps its current chooser in a.popup: tests pick
 * a trip, car or carrier there, scan with onScanSuccess, and use Base_Action to undo. Comparing
 * stub.calls sizes before and after proves that a refused action posted nothing.
 */
package com.syrizo.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** Jobs 9 (pickup scan), 10 (loading) and 11 (outsourced shipping), run from the business menu. */
public class TripJobsTest extends AppTest {

    @Test
    public void pickupChoosesPlateAndScansWaybillsIntoANewTrip() {
        TakingActivity a = open("提货扫描", "TmTaking");
        // Pickup opens with a chooser whose first tab asks with qt 1. Its rows are JSONArray
        // values, with the trip number at index 1.
        ListView pop = a.popup.getContentView().findViewById(R.id.Pop_List);
        assertEquals("TT261201001", row(pop, 0).getString(1));
        assertEquals("1", stub.lastPost("TmTaking").get("qt"));

        TabLayout tabs = a.popup.getContentView().findViewById(R.id.Pop_Tab);
        // The second tab reloads the list with qt 2; its three rows hold the plate at index 0.
        waitReply("TmTaking", () -> tabs.getTabAt(1).select());
        assertEquals("2", stub.lastPost("TmTaking").get("qt"));
        assertEquals(3, pop.getAdapter().getCount());
        assertEquals("浙A88888", row(pop, 2).getString(0));
        click(pop, 2);
        // Choosing a car closes the popup and sets a new trip that has no id yet, so the first
        // scan sends ttid 0.
        assertNull(a.popup);
        assertEquals("新车次", tag(a, R.id.TP_Info, "ttno"));
        assertEquals("浙A88888", tag(a, R.id.TP_Info, "carno"));

        waitReply("TmTaking/query", () -> a.onScanSuccess("WB100004"));
        assertEquals("0", stub.lastPost("TmTaking/query").get("ttid"));
        // A label with a piece suffix is sent as the bare waybill number. The second scan reuses
        // the trip id that the first one created, and that trip carries the chosen plate.
        waitReply("TmTaking/query", () -> a.onScanSuccess("WB100005-2"));
        String ttid = stub.lastPost("TmTaking/query").get("ttid");
        assertEquals("浙A88888", stub.find("trips", "ttid", ttid).getString("carno"));
        assertEquals("WB100005", stub.lastPost("TmTaking/query").get("bno"));
        ListView scans = a.findViewById(R.id.Scan_List);
        assertEquals(2, scans.getAdapter().getCount());
        // The totals combine waybill count, pieces, weight and volume of both scans.
        assertEquals("2票10件210KG2.3方", text(a, R.id.Txt_Stats));

        // undo takes the last scanned waybill off the trip, once
        waitReply("TmTaking/del", () -> a.findViewById(R.id.Base_Action).performClick());
        // Undo posts the tid of the last scanned waybill and takes one row off both the list and
        // the trip. A second press has nothing left to undo: it warns and posts nothing.
        assertEquals(stub.find("waybills", "bno", "WB100005").getString("tid"), stub.lastPost("TmTaking/del").get("tid"));
        assertEquals("撤消操作成功！", toast());
        assertEquals(1, scans.getAdapter().getCount());
        assertEquals(1, stub.find("trips", "ttid", ttid).getJSONArray("wids").size());
        a.findViewById(R.id.Base_Action).performClick();
        assertEquals("请先扫描或打开配载明细选择运单！", toast());
        assertEquals(1, count("TmTaking/del"));
    }

    @Test
    public void pickupOpensATripWarnsOnRepeatAndRefusesUnreadableCodes() {
        TakingActivity a = open("提货扫描", "TmTaking");
        // Opening an existing trip loads its two waybills. Scanning one of them again posts a
        // query but adds no row and leaves the totals as they were.
        waitReply("TmTaking/trip", () -> click(a.popup.getContentView().findViewById(R.id.Pop_List), 0));
        assertEquals("TT261201001", tag(a, R.id.TP_Info, "ttno"));
        assertEquals("沪A12345", text(a, R.id.Txt_Trip));
        assertEquals("2票8件200.5KG2方", text(a, R.id.Txt_Stats));

        waitReply("TmTaking/query", () -> a.onScanSuccess("WB100001"));
        assertEquals("1", stub.lastPost("TmTaking/query").get("ttid"));
        assertEquals("重复扫描", toast());
        assertEquals(2, ((ListView) a.findViewById(R.id.Scan_List)).getAdapter().getCount());
        assertEquals("2票8件200.5KG2方", text(a, R.id.Txt_Stats));

        // A URL is refused before any request, so the calls list keeps its size.
        int calls = stub.calls.size();
        a.onScanSuccess("http://erp-host.example/");
        assertEquals("无法识别的条码", toast());
        assertEquals(calls, stub.calls.size());
    }

    @Test
    public void loadingOpensATripScansAWaybillAndUndoesIt() {
        LoadActivity a = open("装车配载", "TmLoad/index");
        ListView trips = a.popup.getContentView().findViewById(R.id.Load_List_Trip);
        assertEquals(2, trips.getAdapter().getCount());
        // Row 1 of the trip list is trip id 4; opening it fills the trip info and its one-waybill
        // totals.
        waitReply("TmLoad/trip", () -> click(trips, 1));
        assertEquals("4", stub.lastPost("TmLoad/trip").get("id"));
        assertEquals("TT261212001", tag(a, R.id.Load_Info_Trip, "ttno"));
        assertEquals("郑强", tag(a, R.id.Load_Info_Trip, "driver"));
        assertEquals("1票，1件，20KG，0.2方", text(a, R.id.Load_Stats));

        // Adding posts the open trip id, selects the added waybill and puts it first in the bill
        // list. Undo then posts its tid 504, clears the selection and restores the totals.
        waitReply("TmLoad/add", () -> a.onScanSuccess("WB100004"));
        assertEquals("4", stub.lastPost("TmLoad/add").get("ttid"));
        assertEquals("WB100004", tag(a, R.id.Load_Info_Bill, "bno"));
        assertEquals("2票，5件，80KG，0.5方", text(a, R.id.Load_Stats));
        ListView bills = billList(a);
        assertEquals("WB100004", ((Map<?, ?>) bills.getAdapter().getItem(0)).get("bno"));

        waitReply("TmLoad/del", () -> a.findViewById(R.id.Base_Action).performClick());
        assertEquals("504", stub.lastPost("TmLoad/del").get("tid"));
        assertEquals("撤消操作成功！", toast());
        assertEquals(1, bills.getAdapter().getCount());
        assertEquals("", tag(a, R.id.Load_Info_Bill, "bno"));
        assertEquals("1票，1件，20KG，0.2方", text(a, R.id.Load_Stats));

        // a waybill opened from the trip's list is selected, not added again
        waitReply("TmLoad/add", () -> click(billList(a), 0));
        assertEquals("506", stub.lastPost("TmLoad/add").get("tid"));
        assertEquals("WB100006", tag(a, R.id.Load_Info_Bill, "bno"));
        assertEquals("1票，1件，20KG，0.2方", text(a, R.id.Load_Stats));
    }

    @Test
    public void loadingWarnsWithoutSelectionAndSavesANewTripWithALookedUpCar() {
        LoadActivity a = open("装车配载", "TmLoad/index");
        // Before any trip or waybill is chosen, undo and the photo button only warn: no activity
        // starts and no request is sent.
        int calls = stub.calls.size();
        a.findViewById(R.id.Base_Action).performClick();
        assertEquals("请先扫描或打开配载明细选择运单！", toast());
        a.findViewById(R.id.Base_Photo).performClick();
        assertEquals("请先选择车次！", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(calls, stub.calls.size());

        // The new-trip form is an alert dialog. Its car button posts TmLoad/cars, and the car row
        // chosen from the popup fills the driver field.
        a.popup.getContentView().findViewById(R.id.Load_Trip_New).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        waitReply("TmLoad/cars", () -> form.findViewById(R.id.Trip_Btn_Carno).performClick());
        click(a.popup.getContentView().findViewById(R.id.Pop_List), 2);
        assertEquals("郑强", ((TextView) form.findViewById(R.id.Trip_Driver)).getText().toString());
        // Saving posts car, phone, pay type and trip type, closes the form and makes the new,
        // empty trip current, so the next scan goes to trip 5.
        waitReply("TmLoad/save", () -> form.findViewById(R.id.Trip_Save).performClick());
        Map<String, String> sent = stub.lastPost("TmLoad/save");
        assertEquals("浙A88888", sent.get("carno"));
        assertEquals("13500008888", sent.get("mp"));
        assertEquals("现付", sent.get("paytype"));
        assertEquals("干线", sent.get("tttype"));
        assertFalse(form.isShowing());
        assertEquals("浙A88888", tag(a, R.id.Load_Info_Trip, "carno"));
        assertEquals("0票，0件，0KG，0方", text(a, R.id.Load_Stats));

        waitReply("TmLoad/add", () -> a.onScanSuccess("WB100005"));
        assertEquals("5", stub.lastPost("TmLoad/add").get("ttid"));
        assertEquals("1票，6件，150KG，2方", text(a, R.id.Load_Stats));
    }

    @Test
    public void shippingQueriesAWaybillUnderACarrierAndSavesItsState() {
        OutActivity a = open("外包发货", "TmOut/index");
        // Row 1 of the carrier popup is chosen before scanning, since the query sends its crid as
        // 2. The carrier number and remark typed here go out with the save.
        click(a.popup.getContentView().findViewById(R.id.Pop_List), 1);
        assertEquals("安达快运", text(a, R.id.Txt_Carrier));
        ((TextView) a.findViewById(R.id.Out_Crno)).setText("AD-7788");
        ((TextView) a.findViewById(R.id.Out_Remark)).setText("易碎");
        waitReply("TmOut/query", () -> a.onScanSuccess("WB100003"));
        assertEquals("2", stub.lastPost("TmOut/query").get("crid"));
        assertEquals("成都", tag(a, R.id.Info_Root, "dest"));

        ((Spinner) a.findViewById(R.id.Out_trid)).setSelection(2);
        waitReply("TmOut/save", () -> a.findViewById(R.id.Txt_Save).performClick());
        Map<String, String> sent = stub.lastPost("TmOut/save");
        assertEquals("503", sent.get("tid"));
        assertEquals("已到达", sent.get("tr"));
        assertEquals("易碎", sent.get("remark"));
        assertEquals("AD-7788", sent.get("crno"));
        assertEquals("成功更新外包信息", toast());
        // A successful save clears the waybill tag, and back then finishes at once.
        assertEquals("", tag(a, R.id.Info_Root, "bno"));

        // saved: back leaves at once
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void shippingRefusesQueryWithoutCarrierSaveWithoutQueryAndAsksBeforeLeaving() {
        OutActivity a = open("外包发货", "TmOut/index");
        int calls = stub.calls.size();
        // Without a carrier the scan only toasts, and without a query the save only toasts;
        // neither posts a call.
        a.onScanSuccess("WB100003");
        assertEquals("请先选择承运商", toast());
        a.findViewById(R.id.Txt_Save).performClick();
        assertEquals("请先扫描查询运单", toast());
        assertEquals(calls, stub.calls.size());

        click(a.popup.getContentView().findViewById(R.id.Pop_List), 0);
        waitReply("TmOut/query", () -> a.onScanSuccess("WB100003"));
        // With a queried waybill not yet saved, back shows a question instead of finishing. Even
        // the positive button leaves the activity open.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertFalse(a.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(a.isFinishing());
    }

    private <T extends Activity> T open(String menu, String module) {
        // The one-slot array lets the lambda pass the opened activity out. Because the cast to T
        // is unchecked, a wrong type fails only where the caller uses the result.
        Object[] a = new Object[1];
        waitReply(module, () -> a[0] = openModule("zhang", menu));
        @SuppressWarnings("unchecked") T t = (T) a[0];
        return t;
    }

    private static ListView billList(LoadActivity a) {
        a.findViewById(R.id.Load_Btn_Bill).performClick();
        // The list is read from whatever popup the bill button leaves in a.popup.
        return a.popup.getContentView().findViewById(R.id.Load_List_Bill);
    }

    private static JSONArray row(ListView list, int i) {
        return (JSONArray) list.getAdapter().getItem(i);
    }

    private void click(ListView list, int i) {
        Adapter ad = list.getAdapter();
        list.performItemClick(ad.getView(i, null, list), i, i);
        // Idling lets the item-click handler and any request it starts run before the caller
        // checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

}
