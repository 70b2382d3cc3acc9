/*
 * Drives the arrival-receipt and delivery sign-off screens as a user would, against the server
 * AppTest starts, and checks both what the screens show and what was posted. The arrival tests
 * cover paging, pull-to-refresh, a tap that opens a waybill's popup, saving its flags and
 * uploading a photo. The delivery tests cover signing, a refused permission, the photo kinds,
 * status gating, the pay QR code and a task opened by id. shoot plays the camera app: it writes a
 * JPEG where the capture intent asks, returns RESULT_OK, and waits for the upload this triggers.
 */
package com.syrizo.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;


import com.alibaba.fastjson.JSONObject;
import com.syrizo.net.OnDataFinishedListener;
import com.syrizo.net.ProgressUpload;
import com.syrizo.tools.ToolDialog;
import com.syrizo.utils.LocalSys;
import com.syrizo.xview.OverScrollListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** Jobs 12 (arrival) and 13 (delivery sign-off) with their photo uploads. */
public class ArriveDeliverTest extends AppTest {
    @Test
    public void arrivalPagesOpensSavesAndUploadsPhoto() throws Exception {
        ArrivedActivity act = openModule("zhang", "到达接收");
        OverScrollListView list = act.findViewById(R.id.ArrivedView);
        // The first list request goes out while the screen opens, so the test waits for it with
        // waitUntil; waitReply could only wrap an action still to come.
        waitUntil(() -> count("TmArrive/listjd") == 1 && settled());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Page 1 holds four waybills.
        assertEquals(List.of("WB100001", "WB100002", "WB100003", "WB100004"), bnos(list));
        // scrolling to the end loads the next page, appended; the last page stops load-more
        waitReply("TmArrive/listjd", () -> list.scrollListBy(2000));
        // The scroll to the end posted page 2.
        assertEquals("2", stub.lastPost("TmArrive/listjd").get("page"));
        assertEquals(5, bnos(list).size());
        list.scrollListBy(2000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No request is expected here, so the test waits for settled alone, and the count stays at
        // 2.
        waitUntil(this::settled);
        assertEquals(2, count("TmArrive/listjd"));
        // pulled at the top, refresh starts again at page 1 and replaces the rows
        list.scrollListBy(-2000);
        waitReply("TmArrive/listjd", () -> list.startRefreshManually(null));
        assertEquals("1", stub.lastPost("TmArrive/listjd").get("page"));
        assertEquals(4, bnos(list).size());

        // Position 0 is the header wrapper, so position 1 is the first waybill row.
        waitReply("TmArrive/query", () -> list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0));
        View pop = act.popup.getContentView();
        assertTrue(act.popup.isShowing());
        assertEquals("WB100001", ((TextView) pop.findViewWithTag("bno")).getText().toString());
        RadioGroup isps = pop.findViewById(R.id.Pop_Isps), isth = pop.findViewById(R.id.Pop_Isth);
        // Both radio groups start on their first button.
        assertTrue(((RadioButton) isps.getChildAt(0)).isChecked());
        assertTrue(((RadioButton) isth.getChildAt(0)).isChecked());
        isps.getChildAt(1).performClick();
        waitReply("TmArrive/save", () -> pop.findViewById(R.id.Pop_Save).performClick());
        Map<String, String> sent = stub.lastPost("TmArrive/save");
        // After the second isps button is clicked, the post carries isps 0, while isth, left on
        // its first button, carries 1; wid and tid come from the queried waybill.
        assertEquals(List.of("101", "501", "0", "1"), List.of(sent.get("wid"), sent.get("tid"), sent.get("isps"), sent.get("isth")));
        assertEquals("操作成功！", toast());

        pop.findViewById(R.id.Pop_Photo).performClick();
        File shot = shoot(act);
        String name = shot.getName();
        // The name joins the leading number 4, the wid 101 and the waybill number with ##, then
        // adds twelve digits.
        assertTrue(name, name.matches("4##101##WB100001-\\d{12}\\.jpg"));
        byte[] jpeg = stub.stored.get("/Uploads/" + name);
        // 0xFF is the first byte of every JPEG. The stored upload is smaller than the quality-100
        // shot, and ProgressUpload.PATH holds no working file afterwards.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertTrue(jpeg.length < Files.readAllBytes(shot.toPath()).length);
        assertEquals(0, new File(ProgressUpload.PATH).list().length);
        assertEquals("上传成功", toast());

        // the received waybill is on the done tab and no longer pending
        waitReply("TmArrive/listdp", () -> act.findViewById(R.id.Arr_Edbtn).performClick());
        assertEquals("WB100001", bnos(list).get(0));
        waitReply("TmArrive/listjd", () -> act.findViewById(R.id.Arr_Bebtn).performClick());
        // The saved waybill has left the pending list, and page 1 now takes in WB100005 to keep
        // four rows.
        assertEquals(List.of("WB100002", "WB100003", "WB100004", "WB100005"), bnos(list));
    }

    @Test
    public void arrivalListPulledDownFromTheTopRefreshesOnceAndATapStaysATap() {
        ArrivedActivity act = openModule("zhang", "到达接收");
        OverScrollListView list = act.findViewById(R.id.ArrivedView);
        waitUntil(() -> count("TmArrive/listjd") == 1 && settled());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The first row below the header; x and y are its centre in list coordinates.
        View row = list.getChildAt(list.getHeaderViewsCount());
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // a tap with a small move opens the row's waybill
        waitReply("TmArrive/query", () -> {
            // A 3 px move stays far below the pull threshold, so no refresh starts; idling the
            // looper for a second lets the list's delayed click handling run.
            drag(list, x, y, y + 3);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        });
        assertEquals("WB100001", ((TextView) act.popup.getContentView().findViewWithTag("bno")).getText().toString());
        // So far, only the list request sent while the screen opened.
        assertEquals(1, count("TmArrive/listjd"));
        // pulled down twice before the answer: the header shows and page 1 is asked once
        drag(list, x, y, y + 500);
        // List child 0 is the FrameLayout that OverScrollListView.wrap made; its only child is the
        // header view.
        View header = ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, header.getVisibility());
        // This second pull ends while the first refresh is still running, and the refreshing check
        // in dispatchTouchEvent skips it.
        drag(list, x, y, y + 500);
        waitUntil(() -> count("TmArrive/listjd") == 2 && settled());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, count("TmArrive/listjd"));
        assertEquals("1", stub.lastPost("TmArrive/listjd").get("page"));
        // The reply ended the refresh and hid the header again.
        assertEquals(View.GONE, header.getVisibility());
    }

    /**
     * Sends a down at from, ten moves in equal steps 10 ms apart, then an up at to, 110 ms after
     * the down; from 100 to 600 moves 50 px a step.
     */
    private void drag(View v, float x, float from, float to) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, android.view.MotionEvent.ACTION_UP, x, to, 0));
    }

    @Test
    public void arrivalIsthFollowsIstripAndPhotoAndSaveNeedAWaybill() {
        ArrivedActivity act = openModule("zhang", "到达接收");
        waitUntil(() -> count("TmArrive/listjd") == 1 && settled());
        ((EditText) act.findViewById(R.id.Base_Barcode)).setText("WB100002");
        waitReply("TmArrive/query", () -> act.findViewById(R.id.Base_Query).performClick());
        View pop = act.popup.getContentView();
        RadioGroup isth = pop.findViewById(R.id.Pop_Isth);
        // For WB100002, both isth buttons are disabled.
        assertFalse(isth.getChildAt(0).isEnabled() || isth.getChildAt(1).isEnabled());
        waitReply("TmArrive/query", () -> act.onScanSuccess("WB100003"));
        // The scan re-queries into the same popup view, and for WB100003 both buttons are enabled
        // again.
        assertTrue(isth.getChildAt(0).isEnabled() && isth.getChildAt(1).isEnabled());

        pop.findViewById(R.id.Pop_Close).performClick();
        // Closing sets popup to null, yet clicks on the old popup's buttons still arrive; they
        // only toast and post no save.
        assertNull(act.popup);
        pop.findViewById(R.id.Pop_Photo).performClick();
        assertEquals("请先选择或扫描运单", toast());
        pop.findViewById(R.id.Pop_Save).performClick();
        assertEquals("请先扫描或选择运单！", toast());
        assertEquals(0, count("TmArrive/save"));
    }

    @Test
    public void deliverySignsAndUploadsThreePhotoKinds() throws Exception {
        DeliverActivity act = openModule("zhang", "派送签收");
        waitReply("TmDeliver/index", () -> act.onScanSuccess("WB100002"));
        Button save = act.findViewById(R.id.Deliver_Save), photo = act.findViewById(R.id.Deliver_Photo);
        assertEquals("确认签收", save.getText().toString());
        assertTrue(save.isEnabled() && photo.isEnabled());
        ((EditText) act.findViewById(R.id.Deliver_Signer)).setText("韩梅梅");
        // A click on the badge check box makes the save post carry badge 1.
        act.findViewById(R.id.Deliver_Badge).performClick();
        waitReply("Deliver/save", save::performClick);
        assertEquals("韩梅梅", stub.lastPost("Deliver/save").get("signer"));
        assertEquals("1", stub.lastPost("Deliver/save").get("badge"));
        assertEquals("数据成功更新！请扫描新的运单！", toast());
        // After a successful sign-off, save stays disabled until a new waybill is loaded.
        assertFalse(save.isEnabled());

        // storage refused: the photo asks once and stops there
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        photo.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        act.onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The last request is the same object and popup is still null, so no photo-kind menu
        // opened.
        assertSame(asked, shadowOf(act).getLastRequestedPermission());
        assertNull(act.popup);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> names = new ArrayList<>();
        // Menu positions 0, 1, 2 and then 0 again. The expected names show position 0 giving
        // prefix 1 with a suffix numbered -1, position 1 giving prefix 2 with the waybill alone,
        // and position 2 giving prefix 4. The repeat of position 0 gets -2, so the numbering
        // counts per prefix.
        for (int kind : new int[]{0, 1, 2, 0}) {
            photo.performClick();
            ListView menu = act.popup.getContentView().findViewById(R.id.popBtnList);
            menu.performItemClick(menu.getAdapter().getView(kind, null, menu), kind, kind);
            names.add(shoot(act).getName());
        }
        assertEquals(List.of("1##102##WB100002SO-8802-1.jpg", "2##102##WB100002.jpg", "4##102##WB100002SO-8802-1.jpg",
                "1##102##WB100002SO-8802-2.jpg"), names);
        // Every photo reached the server under its own name.
        for (String name : names) assertNotNull(name, stub.stored.get("/Uploads/" + name));

        // signed: the form shows the stored sign-off and offers an update
        waitReply("TmDeliver/index", () -> act.onScanSuccess("WB100002"));
        assertEquals("更新签收", save.getText().toString());
        assertEquals("韩梅梅", ((EditText) act.findViewById(R.id.Deliver_Signer)).getText().toString());
        assertTrue(((CheckBox) act.findViewById(R.id.Deliver_Badge)).isChecked());
    }

    @Test
    public void deliveryStatusGatesSigningAndPayCodeNeedsAWaybill() {
        DeliverActivity act = openModule("zhang", "派送签收");
        // Before any waybill is queried, the pay-code button only toasts.
        act.findViewById(R.id.Base_Action).performClick();
        assertEquals("请先查询运单", toast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ToolDialog);
        waitReply("TmDeliver/index", () -> act.onScanSuccess("WB100001"));
        Button save = act.findViewById(R.id.Deliver_Save);
        // WB100001 has a status that disables both signing and photos.
        assertEquals("不可签收", save.getText().toString());
        assertFalse(save.isEnabled());
        assertFalse(act.findViewById(R.id.Deliver_Photo).isEnabled());
        // The pay code still opens for a waybill that cannot be signed.
        act.findViewById(R.id.Base_Action).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay instanceof ToolDialog && pay.isShowing());
        // The image view has a drawable, so a QR bitmap was set on it.
        assertNotNull(((ImageView) pay.findViewById(R.id.Img_Qrcode)).getDrawable());
    }

    @Test
    public void deliveryOpenedWithTaskIdHidesCodeRowAndLoadsIt() {
        // The screen is started directly with a tid extra, not from the menu.
        savedLogin("hu-A12345");
        Intent intent = new Intent(app, DeliverActivity.class).putExtra("tid", "503");
        DeliverActivity[] act = new DeliverActivity[1];
        waitReply("TmDeliver/index", () -> act[0] = Robolectric.buildActivity(DeliverActivity.class, intent).setup().get());
        // The barcode row, the parent of Base_Barcode, is hidden when a task id is given.
        assertEquals(View.GONE, ((View) act[0].findViewById(R.id.Base_Barcode).getParent()).getVisibility());
        // Task 503 loads WB100003 at creation, and that waybill can be signed.
        assertEquals("WB100003", ((TextView) act[0].findViewById(R.id.Deliver_Info).findViewWithTag("bno")).getText().toString());
        assertEquals("确认签收", ((Button) act[0].findViewById(R.id.Deliver_Save)).getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void uploadRefusesMissingFileToListenerAndToastsServerRefusal() {
        savedLogin("zhang");
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Object[] got = new Object[1];
        ProgressUpload up = new ProgressUpload(act, "Rtnphoto");
        up.setOnDataFinishedListener(new OnDataFinishedListener() {
            public void onDataSuccess(Object obj) { got[0] = obj; }
            public void onDataFailed() { got[0] = "failed"; }
        });
        Hashtable<String, String> files = new Hashtable<>();
        // This path has no file behind it.
        files.put("4##101##WB100001-1.jpg", act.getExternalFilesDir(null) + "/none.jpg");
        up.execute(null, files);
        waitUntil(() -> got[0] != null);
        // Status -2 names the missing file, and the count below shows that no request was made.
        assertEquals(-2, ((JSONObject) got[0]).getIntValue("status"));
        assertEquals("要上传的文件不存在：none.jpg", ((JSONObject) got[0]).getString("info"));
        assertEquals(0, count("Rtnphoto"));
        // without a listener the server's refusal is shown and kept as the flag
        LocalSys.UserVerify = "wm-expired";
        // Without a listener or files, the server's answer goes to the toast and to LocalSys's
        // flag.
        waitReply("Rtnphoto", () -> new ProgressUpload(act, "Rtnphoto").execute(null, null));
        assertEquals("登录已失效，请重新登录", toast());
        assertEquals(0, LocalSys.getFlag());
    }

    /**
     * Collects element 0 of every data row's JSONArray, the waybill number, skipping the header
     * and footer wrappers.
     */
    private List<String> bnos(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            out.add(String.valueOf(((com.alibaba.fastjson.JSONArray) list.getItemAtPosition(i)).get(0)));
        }
        return out;
    }

    /** Answers the camera request as the camera app does: a JPEG at EXTRA_OUTPUT, then RESULT_OK. */
    private File shoot(Activity act) throws Exception {
        ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.getAction());
        Uri uri = req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The URI's last path segment is used as the file name inside the app's external files
        // folder, where the activity expects the shot.
        File file = new File(act.getExternalFilesDir(null), uri.getLastPathSegment());
        // A single-colour 1600 x 1200 picture at quality 100, large enough that the uploaded copy
        // comes out measurably smaller.
        Bitmap bmp = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // RESULT_OK makes the activity upload the shot, and the test waits for that Rtnphoto call.
        waitReply("Rtnphoto", () -> shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, null));
        return file;
    }

}
