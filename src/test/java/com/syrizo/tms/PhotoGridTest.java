package com.syrizo.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.syrizo.module.photo.ImageHolder;
import com.syrizo.xview.PhotoGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Job 17: a photo grid placed as a layout places it (android:tag = its count), its picker and viewer. */
public class PhotoGridTest extends AppTest {
    private Activity host;
    private PhotoGridView grid;

    private void tap(int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Cells the grid shows once the screen has drawn. */
    private int shown() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return grid.getChildCount();
    }

    /** The gallery's images: content URIs the media provider serves. */
    private Uri picture(int n) throws Exception {
        BufferedImage img = new BufferedImage(10 * n, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        Uri uri = Uri.parse("content://media/external/images/media/" + n);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(out.toByteArray()));
        return uri;
    }

    private void pick(Intent data) {
        tap(grid.count());
        ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertEquals(PhotoGridView.REQUEST_IMAGE, picker.requestCode);
        shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void pickedPhotosFillTheGridAndTheViewerDeletesThem() throws Exception {
        PhotoGridView.pgView = null;
        ImageHolder.imageList.clear();
        savedLogin("zhang");
        host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        grid = new PhotoGridView(host, Robolectric.buildAttributeSet().addAttribute(android.R.attr.tag, "3").build());
        host.setContentView(grid);
        grid.endabe(true, false);

        // the add cell asks for the camera and storage first
        tap(0);
        assertEquals(PhotoGridView.REQUEST_PERM, shadowOf(host).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(host).getLastRequestedPermission().requestedPermissions));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(host).getNextStartedActivity().getAction());
        assertNull(shadowOf(host).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ClipData two = ClipData.newRawUri("", picture(1));
        two.addItem(new ClipData.Item(picture(2)));
        Intent several = new Intent();
        several.setClipData(two);
        pick(several);
        assertEquals(2, grid.count());
        assertEquals(3, shown());
        pick(new Intent().setData(picture(3)));
        assertEquals(3, grid.count());
        assertEquals(3, shown());

        // tapping the second photo opens the viewer there; deleting takes it out of the grid's list
        tap(1);
        ShadowActivity.IntentForResult preview = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PhotoGridView.REQUEST_PREVIE, preview.requestCode);
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, preview.intent).setup().get();
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.gallery01)).getCurrentItem());
        viewer.findViewById(R.id.gallery_del).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.count());
        assertEquals("content://media/external/images/media/1", grid.filePath(0));
        assertEquals("content://media/external/images/media/3", grid.filePath(1));
        viewer.findViewById(R.id.gallery_del).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        viewer.findViewById(R.id.gallery_del).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(0, grid.count());
        // back on the screen the grid redraws without them
        assertEquals(3, shown());
        shadowOf(host).receiveResult(preview.intent, shadowOf(viewer).getResultCode(), null);
        assertEquals(1, shown());
    }
}
