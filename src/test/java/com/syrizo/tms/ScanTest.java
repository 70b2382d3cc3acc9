/*
 * Feeds barcodes into the app the ways a device does and checks where they land: vendor scanner
 * broadcasts, key events typed as a wedge scanner would, and camera photos of generated QR codes.
 * It also covers the photo grid's pick, view and delete cycle. Each input helper (type, send, tab,
 * photograph) idles the main looper so queued UI work runs before the next assertion. The grid
 * test stores host and grid in fields that tap, pick and shown read, so both must be set before
 * those helpers are called.
 */
package com.syrizo.tms;

import static android.Manifest.permission.*;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.viewpager.widget.ViewPager;

import com.syrizo.module.photo.ImageHolder;
import com.syrizo.tools.ToolQrcode;
import com.syrizo.utils.LocalSys;
import com.syrizo.xview.PhotoGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

/** Jobs 16 and 17: scanner and camera input reach the open screen; the photo grid. */
public class ScanTest extends AppTest {
    /**
     * Runs everything queued on the main looper. It is used after broadcasts, clicks and resumes
     * so their handlers finish before the next check.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds an event with zero times, repeat 0, the given meta state, device id 1 and scan code
     * 0.
     */
    static KeyEvent key(int action, int code, int meta) {
        return new KeyEvent(0, 0, action, code, 0, meta, 1, 0);
    }

    /** Keys as a wedge scanner (device 1) sends them; "^X": X with shift held. */
    static void type(Consumer<KeyEvent> to, long pauseMs, String keys) {
        // Each space-separated token is one key. For example "^W" sends shift down, W down and up
        // with META_SHIFT_ON, then shift up, while "ENTER" sends only its own down and up.
        for (String k : keys.split(" ")) {
            // keyCodeFromString takes the full KEYCODE_ name, so the caret is stripped and the
            // prefix added.
            int shift = k.startsWith("^") ? META_SHIFT_ON : 0, code = keyCodeFromString("KEYCODE_" + k.replace("^", ""));
            if (shift > 0) to.accept(key(ACTION_DOWN, KEYCODE_SHIFT_LEFT, 0));
            to.accept(key(ACTION_DOWN, code, shift));
            to.accept(key(ACTION_UP, code, shift));
            if (shift > 0) to.accept(key(ACTION_UP, KEYCODE_SHIFT_LEFT, 0));
            // pauseMs becomes nanoseconds for parkNanos, so 120 waits 120,000,000 ns. The gap
            // between keys decides whether the screen takes the burst as a scan.
            LockSupport.parkNanos(pauseMs * 1000000);
        }
    }

    void send(String action, String key, String code) {
        // The code travels under the given extra key of a broadcast with the given action, as a
        // vendor scanner sends it.
        app.sendBroadcast(new Intent(action).putExtra(key, code));
        idle();
    }

    void tab(MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
    }

    @Test
    public void vendorBroadcastsReachTheVisibleQueryTabOnly() {
        // the action and extra key the login configured
        LocalSys.ScanSvr = "com.acme.SCAN";
        // Both values are set before openMain, so the main screen sees this action and extra key.
        // The built-in vendor action sent first is still accepted.
        LocalSys.ScanCode = "acme_code";
        MainActivity main = openMain("zhang");
        tab(main, R.id.GuideQueryBtn);
        waitReply("TmInfo", () -> send("nlscan.action.SCANNER_RESULT", "SCAN_BARCODE1", "WB100001"));
        assertEquals("WB100001", stub.lastPost("TmInfo").get("bno"));
        // The trailing newline is dropped: the bno sent is WB100002.
        waitReply("TmInfo", () -> send("com.acme.SCAN", "acme_code", "WB100002\n"));
        assertEquals("WB100002", stub.lastPost("TmInfo").get("bno"));
        // One scan is sent while the business tab is visible and one after the main activity is
        // paused. Neither may reach TmInfo, so the count stays at the two earlier queries.
        tab(main, R.id.GuideBizBtn);
        send("com.acme.SCAN", "acme_code", "WB100003");
        tab(main, R.id.GuideQueryBtn);
        getInstrumentation().callActivityOnPause(main);
        send("com.acme.SCAN", "acme_code", "WB100004");
        assertTrue(settled());
        assertEquals(2, count("TmInfo"));
    }

    @Test
    public void scannerKeysAndCameraScanReachTheOpenScreen() {
        DeliverActivity deliver = openModule("zhang", "派送签收");
        // Shifted keys follow the US layout: ^1 gives !, ^0 gives ), ^MINUS gives _, ^SEMICOLON
        // gives :, ^SLASH gives ? and ^EQUALS gives +. ^TAB adds nothing and ENTER ends the code,
        // which gives WB1!)-_:.? +c.
        String code = "^W ^B 1 ^1 ^0 MINUS ^MINUS ^SEMICOLON PERIOD ^SLASH SPACE ^EQUALS ^TAB C ENTER";
        // Typed at 120 ms a key, every event is still consumed, yet no query is posted: slow keys
        // are not taken as a scan.
        type(e -> assertTrue(deliver.dispatchKeyEvent(e)), 120, code);
        idle();
        assertNull(stub.lastPost("TmDeliver/index"));
        waitReply("TmDeliver/index", () -> type(deliver::dispatchKeyEvent, 0, code));
        assertEquals("WB1!)-_:.? +c", stub.lastPost("TmDeliver/index").get("bno"));
        waitReply("TmDeliver/index", () -> photograph(deliver, "WB100005"));
        assertEquals("WB100005", stub.lastPost("TmDeliver/index").get("bno"));
        // A blank bitmap holds no code, so the capture ends in the unreadable-barcode toast and no
        // third query.
        photograph(deliver, null);
        assertEquals("无法识别照片中的条码", toast());
        assertTrue(settled());
        assertEquals(2, count("TmDeliver/index"));
        // volume keys pass to the screen, the back key closes it
        assertFalse(deliver.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_VOLUME_UP, 0)));
        deliver.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BACK, 0));
        assertTrue(deliver.isFinishing());
    }

    /** The camera button; the camera app answers with a photo of a QR code, or a blank one. */
    private void photograph(Activity screen, String code) {
        // The camera button opens CaptureActivity, which asks the camera app for a result. The
        // host screen is paused meanwhile.
        screen.findViewById(R.id.Base_Photo).performClick();
        CaptureActivity capture = next(screen);
        getInstrumentation().callActivityOnPause(screen);
        Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
        // The photo is either a 240x240 QR code of the given text or, when code is null, a blank
        // RGB_565 bitmap. It is written as capture.jpg in the capture activity's external files
        // dir before the result is delivered.
        Bitmap photo = code == null ? Bitmap.createBitmap(240, 240, Bitmap.Config.RGB_565) : ToolQrcode.createQRCode(code, 240, 240, null);
        try (OutputStream out = new FileOutputStream(new File(capture.getExternalFilesDir(null), "capture.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // RESULT_OK with no data makes the capture finish. Resuming the host then lets the decoded
        // code reach the screen.
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(capture.isFinishing());
        getInstrumentation().callActivityOnResume(screen);
        idle();
    }

    /**
     * Set by the grid test before tap, shown and pick are called.
     */
    Activity host;
    PhotoGridView grid;

    IntentForResult tap(int position) {
        // The cell view is built fresh from the adapter, and the position doubles as the row id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
        // Returns the activity the tap started for a result, or null if it started none.
        return shadowOf(host).getNextStartedActivityForResult();
    }

    /** Cells shown once the screen has drawn. */
    int shown() {
        // Idling 100 ms of looper time lets layout run, so the child count covers the drawn cells.
        // Two photos show three cells, three photos still show three, and none shows one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return grid.getChildCount();
    }

    /** A gallery image under the media provider's content URI. */
    Uri picture(int n) {
        Uri uri = Uri.parse("content://media/external/images/media/" + n);
        // Any read of this URI returns a bundled drawable, so the grid can load it without a real
        // media store.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> app.getResources().openRawResource(R.drawable.icon_logo));
        return uri;
    }

    void pick(Intent data) {
        // The add cell sits right after the photos, so tapping position count() opens the picker.
        // Its intent must be ACTION_PICK.
        IntentForResult picker = tap(grid.count());
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void pickedPhotosFillTheGridAndTheViewerDeletesThem() throws IOException {
        host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        grid = new PhotoGridView(host, Robolectric.buildAttributeSet().addAttribute(android.R.attr.tag, "3").build());
        host.setContentView(grid);
        grid.enable(true, false);
        // the add cell asks for the camera and storage first
        assertEquals(PhotoGridView.REQUEST_PERM, tap(0).requestCode);
        assertArrayEquals(new String[]{CAMERA, WRITE_EXTERNAL_STORAGE}, shadowOf(host).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        // Two images arrive as clip items, and both are added.
        Intent two = new Intent();
        two.setClipData(ClipData.newRawUri("", picture(1)));
        two.getClipData().addItem(new ClipData.Item(picture(2)));
        pick(two);
        assertEquals(2, grid.count());
        assertEquals(3, shown());
        // one pick may come both as the data and as a single clip item
        Intent one = new Intent().setData(picture(3));
        // The same URI arrives as data and as the single clip item, yet the count only goes from
        // two to three.
        one.setClipData(ClipData.newRawUri("", picture(3)));
        pick(one);
        assertEquals(3, grid.count());
        assertEquals(3, shown());

        // the viewer opens at the tapped photo and deletes from the grid
        IntentForResult preview = tap(1);
        // The viewer is built from the intent the grid started, so it opens at the tapped position
        // 1.
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, preview.intent).setup().get();
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.gallery01)).getCurrentItem());
        // Writing the current ImageHolder entry to an ObjectOutputStream throws
        // NotSerializableException unless the entry is Serializable.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(ImageHolder.imageList.get(1));
        // The first delete removes picture 2 at index 1, so picture 3 moves into position 1 of the
        // grid.
        viewer.findViewById(R.id.gallery_del).performClick();
        idle();
        assertEquals("content://media/external/images/media/3", grid.filePath(1));
        // After the second delete one photo is left and the viewer stays open. The third delete
        // empties the grid and finishes the viewer.
        viewer.findViewById(R.id.gallery_del).performClick();
        idle();
        assertFalse(viewer.isFinishing());
        viewer.findViewById(R.id.gallery_del).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(0, grid.count());
        // back on the screen the grid redraws without them
        shadowOf(host).receiveResult(preview.intent, shadowOf(viewer).getResultCode(), null);
        assertEquals(1, shown());
        // with nothing to show, delete just closes the viewer
        PhotoViewActivity empty = Robolectric.buildActivity(PhotoViewActivity.class).setup().get();
        empty.findViewById(R.id.gallery_del).performClick();
        assertTrue(empty.isFinishing());
    }
}
