/*
 * Robolectric tests for the main screen and what it leads to. They cover switching its four tabs
 * with the back-key confirm, the business menu built from the user's modules, waybill lookup and
 * the payment QR code on the query tab, and the vehicle tab's trips, location reports and bill
 * list. Each test opens the main screen as a given user, then taps views or sends a scanner
 * broadcast, key events or a permission result. It checks the shown tab, tagged fields, toasts and
 * what the stub server recorded. The private helpers at the end find tabs, read menu and bill
 * rows, press back and plant a GPS fix.
 */
package com.syrizo.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syrizo.module.scaner.BitmapLuminanceSource;
import com.syrizo.tools.ToolDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 3-6: main screen tabs, business menu, waybill query, vehicle trips. */
public class MainScreensTest extends AppTest {

    @Test
    public void fourTabsSwitchAreRememberedAndBackAsks() {
        MainActivity main = openMain("zhang");
        assertEquals(MainBizFragment.class, shownTab(main));
        tap(main, R.id.GuideVhBtn);
        assertEquals(MainVhFragment.class, shownTab(main));
        tap(main, R.id.GuideMeBtn);
        assertEquals(MainMyFragment.class, shownTab(main));
        tap(main, R.id.GuideQueryBtn);
        assertEquals(MainQueryFragment.class, shownTab(main));

        // The chosen tab survives reopening: ending on the query tab makes a fresh open show query
        // instead of the business tab.
        main = openMain("zhang");
        assertEquals(MainQueryFragment.class, shownTab(main));
        // Back opens a confirm dialog instead of closing. The positive button leaves the screen
        // open, while the negative button, which carries the confirm label, finishes it.
        AlertDialog ask = back(main);
        assertEquals("确定要退出？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(this::settled);
        assertFalse(main.isFinishing());
        ask = back(main);
        assertEquals("确定", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(this::settled);
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuShowsTheUsersModulesAndATapOpensOne() {
        MainActivity main = openMain("hu-A12345");
        // Menu entries follow each user's module list, so two users get different item sets.
        assertEquals(Arrays.asList("提货扫描", "外包发货", "派送签收"), menu(main));

        main = openMain("li");
        assertEquals(Arrays.asList("运单录入", "外包发货"), menu(main));
        GridView grid = main.findViewById(R.id.Main_GridView);
        // Tapping the second cell (index 1) starts OutActivity.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertTrue(next(main) instanceof OutActivity);
        waitUntil(this::settled);
    }

    @Test
    public void typedNumberFillsTheWaybillAndPayShowsItsQrCode() throws Exception {
        MainActivity main = openMain("zhang");
        tap(main, R.id.GuideQueryBtn);
        // Pay before any query is refused with a toast and opens no QR dialog.
        main.findViewById(R.id.Qrcode_Pay).performClick();
        assertEquals("请先查询运单", toast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ToolDialog);

        EditText code = main.findViewById(R.id.Base_Barcode);
        // A code with a piece suffix is cut to its bill number before posting, so WB100003-2
        // queries WB100003. The reply then fills the tagged fields of the info panel.
        code.setText("WB100003-2");
        waitReply("TmInfo", () -> code.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
        assertEquals("WB100003", stub.lastPost("TmInfo").get("bno"));
        assertEquals("WB100003", tag(main, R.id.Info_Root, "bno"));
        assertEquals("SO-9901", tag(main, R.id.Info_Root, "sbno"));
        assertEquals("成都武侯机电公司", tag(main, R.id.Info_Root, "rec"));
        assertEquals("2", tag(main, R.id.Info_Root, "qty"));

        main.findViewById(R.id.Qrcode_Pay).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ToolDialog && dialog.isShowing());
        ImageView img = dialog.findViewById(R.id.Img_Qrcode);
        // The QR image is decoded back with ZXing to check that it encodes the payment address for
        // the queried bill.
        BinaryBitmap qr = new BinaryBitmap(new HybridBinarizer(
                new BitmapLuminanceSource(((BitmapDrawable) img.getDrawable()).getBitmap())));
        assertEquals("http://demo.erp-host.example/Pay/biz/bno/WB100003", new QRCodeReader().decode(qr).getText());
    }

    @Test
    public void queryTakesTheUsersCodesShowsTheServersReasonAndRefusesUnknownCodes() {
        MainActivity main = openMain("li");
        tap(main, R.id.GuideQueryBtn);
        // A scanner broadcast feeds the query like a typed code. An SO- code is posted as sbno
        // rather than bno, and the reply still fills bno.
        waitReply("TmInfo", () -> app.sendBroadcast(new Intent("com.scanner.broadcast").putExtra("scannerdata", "SO-8802")));
        assertEquals("SO-8802", stub.lastPost("TmInfo").get("sbno"));
        assertEquals("WB100002", tag(main, R.id.Info_Root, "bno"));

        EditText code = main.findViewById(R.id.Base_Barcode);
        code.setText("WB999999");
        // An unknown bill shows the server's reason and clears the info panel.
        waitReply("TmInfo", () -> main.findViewById(R.id.Base_Query).performClick());
        assertEquals("运单不存在：WB999999", toast());
        assertEquals("", tag(main, R.id.Info_Root, "bno"));

        // A code that matches no known pattern is refused locally: the TmInfo count before and
        // after is the same.
        int calls = count("TmInfo");
        code.setText("XYZ-1");
        main.findViewById(R.id.Base_Query).performClick();
        waitUntil(this::settled);
        assertEquals("无法识别当前条码", toast());
        assertEquals(calls, count("TmInfo"));
    }

    @Test
    public void vehicleTabShowsTheLatestTripSwitchesTripsReportsAndOpensAWaybill() {
        MainActivity main = openMain("hu-A12345");
        // Opening the vehicle tab loads the latest trip and its bills.
        waitReply("TmVh/info", () -> main.findViewById(R.id.GuideVhBtn).performClick());
        assertEquals("TT261205001", tag(main, R.id.Vh_Info_Trip, "ttno"));
        assertEquals(Arrays.asList("WB100003"), bills(main));

        MainVhFragment vh = tab(main, MainVhFragment.class);
        // The trip button loads the trip list into a popup. Choosing the second row, whose sid is
        // 1, loads that trip and sets the popup field to null.
        waitReply("TmVh/index", () -> main.findViewById(R.id.Vh_Btn_Trip).performClick());
        ListView trips = vh.popup.getContentView().findViewById(R.id.Vh_List_Trip);
        assertEquals(2, trips.getAdapter().getCount());
        View row = trips.getAdapter().getView(1, null, trips);
        assertEquals("1", ((TextView) row.findViewById(R.id.Pop_sid)).getText().toString());
        waitReply("TmVh/info", () -> trips.performItemClick(row, 1, 1));
        assertNull(vh.popup);
        assertEquals("TT261201001", tag(main, R.id.Vh_Info_Trip, "ttno"));
        assertEquals(Arrays.asList("WB100001", "WB100002"), bills(main));

        // With location granted and a fix planted, start sends the position for the current trip.
        // The stub keeps it in its locations array, whose first entry is checked below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gpsAt(31.23, 121.47);
        waitReply("TmVehicle/location", () -> main.findViewById(R.id.Vh_Btn_Start).performClick());
        JSONObject report = stub.db.getJSONArray("locations").getJSONObject(0);
        assertEquals(1, report.getIntValue("ttid"));
        assertEquals(31.23, report.getDoubleValue("lat"), 1e-9);
        assertEquals(121.47, report.getDoubleValue("lng"), 1e-9);
        assertEquals("汇报成功！", ShadowToast.getTextOfLatestToast());

        ListView list = main.findViewById(R.id.Vh_List_Bill);
        // Tapping the second bill row starts the delivery screen with that row's tid as a string
        // extra.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent deliver = shadowOf(main).getNextStartedActivity();
        assertEquals(DeliverActivity.class.getName(), deliver.getComponent().getClassName());
        assertEquals("502", deliver.getStringExtra("tid"));
    }

    @Test
    public void startAsksForLocationAndReportsOnceGranted() {
        MainActivity main = openMain("hu-A12345");
        waitReply("TmVh/info", () -> main.findViewById(R.id.GuideVhBtn).performClick());
        gpsAt(30.5, 114.3);
        // Without the location permission, start only requests it with code 101 and sends nothing.
        main.findViewById(R.id.Vh_Btn_Start).performClick();
        waitUntil(this::settled);
        assertEquals(0, count("TmVehicle/location"));
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // new int[asked.length] is all zeros, which equals PERMISSION_GRANTED for every asked
        // permission. Replaying the result therefore sends the report for the current trip.
        waitReply("TmVehicle/location", () -> main.onRequestPermissionsResult(101, asked, new int[asked.length]));
        assertEquals("2", stub.lastPost("TmVehicle/location").get("ttid"));
        assertEquals(30.5, stub.db.getJSONArray("locations").getJSONObject(0).getDoubleValue("lat"), 1e-9);
    }

    @Test
    public void startWithoutATripAsksToChooseOne() {
        // Emptying the stub's trips leaves the vehicle tab with none. Start then asks for a trip
        // and reports nothing, even with permission and a fix.
        stub.db.getJSONArray("trips").clear();
        MainActivity main = openMain("hu-A12345");
        waitReply("TmVh/info", () -> main.findViewById(R.id.GuideVhBtn).performClick());
        assertEquals("本车暂无车次", toast());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gpsAt(30.5, 114.3);
        main.findViewById(R.id.Vh_Btn_Start).performClick();
        waitUntil(this::settled);
        assertEquals("请先选择要操作的车次", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("TmVehicle/location"));
    }

    /**
     * Clicks the view, then waits until the app has settled so the tab switch is complete before
     * any assertion.
     */
    private void tap(MainActivity main, int tab) {
        main.findViewById(tab).performClick();
        waitUntil(this::settled);
    }

    /**
     * Returns the first attached fragment of the given class and fails the test if none is
     * attached.
     */
    private <T extends Fragment> T tab(MainActivity main, Class<T> cls) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        throw new AssertionError("no tab " + cls);
    }

    /**
     * Exactly one fragment must be visible, so a switch that left two tabs shown fails here.
     */
    private Class<?> shownTab(MainActivity main) {
        List<Class<?>> shown = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f.isVisible()) shown.add(f.getClass());
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    /**
     * Sends a full back press, down then up. The screen must still be open afterwards, and the
     * latest alert dialog is returned for the caller to answer.
     */
    private AlertDialog back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitUntil(this::settled);
        assertFalse(main.isFinishing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private List<String> menu(MainActivity main) {
        GridView grid = main.findViewById(R.id.Main_GridView);
        List<String> names = new ArrayList<>();
        // Each cell is built through the adapter rather than read from laid-out children, so every
        // item counts even if it is off screen.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.ItemGridText)).getText().toString());
        }
        return names;
    }

    private List<String> bills(MainActivity main) {
        ListView list = main.findViewById(R.id.Vh_List_Bill);
        List<String> bnos = new ArrayList<>();
        // Bill numbers are read from the bno-tagged view of each row built by the adapter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            bnos.add(((TextView) list.getAdapter().getView(i, null, list).findViewWithTag("bno")).getText().toString());
        }
        return bnos;
    }

    /**
     * Sets the GPS provider's last known fix, stamped with the current time. Its latitude and
     * longitude are what the report checks compare against.
     */
    private void gpsAt(double lat, double lng) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

}
