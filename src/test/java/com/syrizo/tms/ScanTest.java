package com.syrizo.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syrizo.utils.LocalSys;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Job 16: scanner keys, vendor broadcasts and the camera scan reach the open screen. */
public class ScanTest extends AppTest {
    static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Types keys as a keyboard-wedge scanner (device 1): down and up, shift held around its key. */
    static void type(Activity screen, long pauseMs, int... keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++) {
            boolean shift = keys[i] == KeyEvent.KEYCODE_SHIFT_LEFT;
            int key = shift ? keys[++i] : keys[i];
            if (shift) screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0, 1, 0));
            int meta = shift ? KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON : 0;
            assertTrue(screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, meta, 1, 0)));
            assertTrue(screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, key, 0, meta, 1, 0)));
            if (shift) screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0, 1, 0));
            if (pauseMs > 0) Thread.sleep(pauseMs);
        }
    }

    static final int[] WB12 = {KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_B,
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2,
            KeyEvent.KEYCODE_ENTER};

    @Test
    public void scannerKeysReachTheOpenScreenAndSlowTypingDoesNot() throws Exception {
        DeliverActivity deliver = openModule("zhang", "派送签收");
        int before = count("TmDeliver/index");
        type(deliver, 120, WB12);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, count("TmDeliver/index"));

        waitReply("TmDeliver/index", () -> {
            try {
                type(deliver, 0, WB12);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("WB100012", stub.lastPost("TmDeliver/index").get("bno"));
        // volume keys pass to the screen, the back key closes it
        assertFalse(deliver.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0, 0, 1, 0)));
        deliver.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, 1, 0));
        assertTrue(deliver.isFinishing());
    }

    @Test
    public void vendorBroadcastsReachTheVisibleQueryTabOnly() {
        // the scanner action and extra key the login configured
        LocalSys.ScanSvr = "com.acme.scan.RESULT";
        LocalSys.ScanCode = "acme_code";
        MainActivity main = openMain("zhang");
        main.findViewById(R.id.GuideQueryBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitReply("TmInfo", () -> app.sendBroadcast(new Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "WB100001")));
        assertEquals("WB100001", stub.lastPost("TmInfo").get("bno"));
        waitReply("TmInfo", () -> app.sendBroadcast(new Intent("com.acme.scan.RESULT").putExtra("acme_code", "WB100002\n")));
        assertEquals("WB100002", stub.lastPost("TmInfo").get("bno"));

        int calls = count("TmInfo");
        main.findViewById(R.id.GuideBizBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent("com.acme.scan.RESULT").putExtra("acme_code", "WB100003"));
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.GuideQueryBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        app.sendBroadcast(new Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "WB100004"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settled());
        assertEquals(calls, count("TmInfo"));
    }

    @Test
    public void cameraScanHandsThePhotosCodeToTheScreenThatOpenedIt() throws Exception {
        DeliverActivity deliver = openModule("zhang", "派送签收");
        Instrumentation inst = InstrumentationRegistry.getInstrumentation();
        waitReply("TmDeliver/index", () -> {
            CaptureActivity capture = photograph(deliver, inst, "WB100005");
            assertTrue(capture.isFinishing());
        });
        assertEquals("WB100005", stub.lastPost("TmDeliver/index").get("bno"));

        int calls = count("TmDeliver/index");
        photograph(deliver, inst, null);
        assertEquals("无法识别照片中的条码", toastText());
        assertTrue(settled());
        assertEquals(calls, count("TmDeliver/index"));
    }

    /** Taps the camera button; the camera app answers with a photo of a QR code (or a blank one). */
    private CaptureActivity photograph(Activity screen, Instrumentation inst, String code) {
        screen.findViewById(R.id.Base_Photo).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        inst.callActivityOnPause(screen);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, open).setup().get();
        Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try {
            BitMatrix m = new QRCodeWriter().encode(code == null ? "x" : code, BarcodeFormat.QR_CODE, 240, 240);
            BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 240; x++) for (int y = 0; y < 240; y++) img.setRGB(x, y, code != null && m.get(x, y) ? 0 : 0xFFFFFF);
            ImageIO.write(img, "jpg", new File(capture.getExternalFilesDir(null), "capture.jpg"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
        inst.callActivityOnResume(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return capture;
    }
}
