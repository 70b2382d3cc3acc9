/*
 * Robolectric tests for shared helpers used by the screens: the cascading address adapter, waiting
 * dialogs, toasts with their sounds and vibration, network and image fetching, saving and reading
 * config, and small utilities such as module menus, version comparison, list sums and tag-bound
 * views. Each test that needs a context first gets a bare Activity from screen(), with a saved
 * login in place. It then drives the helper directly. The checks cover what a user would see
 * (toasts, rows, dialog state) and, for server calls, how many requests were counted.
 */
package com.syrizo.tms;

import static android.net.NetworkInfo.DetailedState.DISCONNECTED;
import static com.syrizo.utils.UpdateHelper.versionCompare;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Vibrator;
import android.view.View;
import android.widget.*;

import com.alibaba.fastjson.JSON;
import com.syrizo.adapter.*;
import com.syrizo.net.*;
import com.syrizo.tools.*;
import com.syrizo.utils.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.util.*;
import java.util.function.Function;

/** Jobs 18 and 19, then the rules the screens rest on. */
public class HelperTest extends AppTest {
    /**
     * The saved login is stored before the Activity is built, so the helpers under test run with
     * it in place. The Activity is a plain one, not an app screen, and serves only as a context.
     */
    Activity screen() {
        savedLogin("zhang");
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Each row value is followed by a space, so three rows give "a b c " and an empty adapter
     * gives "". Assertions compare against that exact form.
     */
    static String rows(SaddrAdapter a) {
        String s = "";
        for (int i = 0; i < a.getCount(); i++) s += a.getValue(i) + " ";
        return s;
    }

    @Test
    public void cascadeLoadsEachLevelOnce() {
        Activity a = screen();
        SaddrAdapter district = new SaddrAdapter(a, R.layout.spinner_simple_item, "saddr", 1);
        // The first load of a city's districts goes to the server, and the shared waiting dialog
        // is showing while the request is open. The dialog is gone once the reply has arrived.
        waitReply("Waybill/saddr", () -> {
            district.setData("江苏", "苏州市");
            assertTrue(LocalSys.waitingDialog.isShowing());
        });
        assertFalse(LocalSys.waitingDialog.isShowing());
        waitReply("Waybill/saddr", () -> district.setData("江苏", "南京市"));
        assertEquals("鼓楼区 江宁区 玄武区 ", rows(district));
        // Switching back to a city already fetched needs no new reply. Three setData calls over
        // two cities count only two requests.
        district.setData("江苏", "苏州市");
        assertEquals("工业园区 吴中区 ", rows(district));
        assertEquals(2, count("Waybill/saddr"));
        // An empty city value leaves the adapter with no rows.
        district.setData("江苏", "");
        assertEquals(0, district.getCount());
        // When the server has no children for a province, the load ends in a failure toast that
        // carries the server's reason and the province name.
        waitReply("Waybill/saddr", () -> district.setData("浙江", "杭州市"));
        assertEquals("加载数据失败：没有下级地址：浙江", toast());
    }

    @Test
    public void waitingToastsSoundsAndVibration() {
        Activity a = screen();
        // ToolWaiting returns the dialog it shows, and hide takes that same dialog to close it.
        Dialog d = ToolWaiting.show(a, "请稍候");
        assertTrue(d.isShowing());
        ToolWaiting.hide(d);
        assertFalse(d.isShowing());

        List<DataSource> played = new ArrayList<>();
        // Records every data source given to any MediaPlayer and reports a 100 ms clip with no
        // preparation delay, so the sounds the toasts play can be checked afterwards.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        Vibrator vibrator = a.getSystemService(Vibrator.class);
        List<Function<String, Toast>> kinds = List.of(m -> ToolToast.success(a, m), m -> ToolToast.info(a, m),
                m -> ToolToast.warning(a, m), m -> ToolToast.normal(a, m), m -> ToolToast.error(a, m));
        // The kinds run in order success, info, warning, normal, error. Only the error toast
        // (index 4) leaves the vibrator running.
        for (int i = 0; i < 5; i++) {
            kinds.get(i).apply("提示" + i).show();
            assertEquals("提示" + i, toast());
            assertEquals(i == 4, shadowOf(vibrator).isVibrating());
        }
        String raw = "android.resource://com.syrizo.tms/";
        // Across the five toasts exactly two sounds play, the success clip and then the failure
        // clip, addressed as raw resources of the app package.
        assertEquals(List.of(DataSource.toDataSource(raw + R.raw.success), DataSource.toDataSource(raw + R.raw.failure)), played);
    }

    @Test
    public void networkPicturesAndSettings() {
        Activity a = screen();
        // A Wi-Fi entry (type 1) starts disconnected while mobile (type 0) is absent, so
        // connectivity turns on this one entry alone.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(DISCONNECTED, 1, 0, true, State.DISCONNECTED);
        ShadowConnectivityManager net = shadowOf(a.getSystemService(ConnectivityManager.class));
        net.setNetworkInfo(0, null);
        net.setNetworkInfo(1, wifi);
        assertFalse(new IsNet(a).IsConnect());
        shadowOf(wifi).setConnectionStatus(State.CONNECTED);
        assertTrue(new IsNet(a).IsConnect());

        // A relative path is resolved against the server and decoded to a bitmap 24 pixels wide. A
        // missing image yields null rather than an exception.
        assertEquals(24, new ErpService().httpGet("Uploads/rtnphoto/WB100001-1.png").getWidth());
        assertNull(new ErpService().httpGet(LocalSys.ServerUrl + "/Uploads/rtnphoto/none.png"));

        // Config round trip: values are set and saved, blanked in memory, then read back. The bill
        // regex restored by readConfig pulls the bill number group out of a scanned code:
        // WB100001-2 gives WB100001.
        LocalSys.RegBillRegex("^(WB\\d{6})-\\d+$");
        LocalSys.saveConfig();
        LocalSys.UserVerify = LocalSys.Modules = "";
        LocalSys.RegBillRegex("");
        LocalSys.readConfig();
        assertEquals(List.of("TMS", "WB100001", 0, "wm"), List.of(LocalSys.Modules, LocalSys.ParseNo("WB100001-2").get("bno"),
                LocalSys.UserType, LocalSys.UserVerify.substring(0, 2)));
        // DbUtils reaches the same stored Modules value, and setCf overwrites it in place. The
        // database is closed at the end.
        DbUtils db = new DbUtils(a);
        assertEquals("TMS", db.getCf("Modules", ""));
        db.setCf("Modules", "出库扫描");
        assertEquals("出库扫描", db.getCf("Modules", ""));
        db.closeDb();
    }

    @Test
    public void menusVersionsSumsTagsAndRadios() {
        // Null gives 6 menu items and two named modules give 2. The TMS group plus one module name
        // gives 7, while TMS followed by " TW" stays at 6.
        assertArrayEquals(new int[]{6, 2, 7, 6}, new int[]{Modules.adapter(null).size(), Modules.adapter("入库扫描,出库扫描").size(),
                Modules.adapter("TMS,出库扫描").size(), Modules.adapter("TMS, TW").size()});
        // Parts compare as numbers, so 2.10 beats 2.9. A trailing .0 counts as equal and a shorter
        // version with smaller parts loses. The form "2." against "2" gives -2.
        assertArrayEquals(new int[]{1, 0, -1, 1, -2}, new int[]{versionCompare("2.1.0", "2.0.6"), versionCompare("2.0.6", "2.0.6.0"),
                versionCompare("2.0", "2.0.1"), versionCompare("2.10", "2.9"), versionCompare("2.", "2")});

        Activity a = screen();
        // Rows are keyed by bno, with m and w as summed columns. After WB1 is removed only WB2 is
        // left, so the totals are 3 and 2.25. A column no row has sums to "0".
        JsonObjectAdapter list = new JsonObjectAdapter(a, 0, "bno", new String[]{"m", "w"});
        list.add(JSON.parseObject("{bno:'WB1',m:2,w:10.25}"));
        list.add(JSON.parseObject("{bno:'WB2',m:3,w:2.25}"), true);
        // remove reports true only when a row matched, so removing WB1 a second time gives false.
        assertTrue(list.remove("bno", "WB1") && !list.remove("bno", "WB1"));
        assertEquals(List.of("WB2", "3", "2.25", "0", false, true), List.of(list.getItem(0).get("bno"), list.stats("m"),
                list.stats("w"), list.stats("v"), list.contains("WB1"), list.contains("WB2")));

        View pop = View.inflate(a, R.layout.pop_arrived, null);
        ViewTag tag = new ViewTag(pop.findViewById(R.id.Pop_Info));
        tag.fill(JSON.parseObject("{bno:'WB1',m:4}"));
        // set stores m as 5. Appending "0" in the TextView then shows that get() reads the live
        // view text ("50") while get(key) returns the stored value ("5").
        tag.set(new HashMap<>(Map.of("m", "5")));
        TextView m = pop.findViewWithTag("m");
        m.append("0");
        assertEquals(List.of("WB1", "WB1", "50", "5"), List.of(tag.get().get("bno"), tag.get("bno"), tag.get().get("m"), tag.get("m")));
        // fill() with no argument blanks both the views and the stored values.
        tag.fill();
        assertEquals(List.of("", ""), List.of(m.getText().toString(), tag.get("bno")));
        // a radio button's value is its hint
        RadioGroup isps = pop.findViewById(R.id.Pop_Isps);
        ViewTag.setRadioVal(isps, "0");
        assertEquals("0", ViewTag.getRadioVal(isps));
        // Unlike "0", the value "是" does not read back: getRadioVal then gives an empty string.
        ViewTag.setRadioVal(isps, "是");
        assertEquals("", ViewTag.getRadioVal(isps));
    }
}
