/*
 * Scans a code from a camera photo. onCreate clears any earlier capture file, hands the camera app
 * a FileProvider URI for it with write permission, and waits for the result. onActivityResult then
 * warns on cancel, reports a photo with no readable code, or sends the decoded text as a broadcast
 * whose action and extra key come from LocalSys. Once its own request returns, the activity
 * finishes whichever way it went.
 */
package com.syrizo.tms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.common.HybridBinarizer;
import com.syrizo.module.photo.ImageHolder;
import com.syrizo.module.scaner.BitmapLuminanceSource;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;

import java.io.File;

/**
 * Camera scan: takes a photo with the camera app, decodes the code in it and hands the text to the
 * screen that opened this one as a scan broadcast, which that screen's ScanHelper receives.
 */
public class CaptureActivity extends Activity {
    /**
     * onActivityResult checks this code so that results of other requests are passed over.
     */
    private static final int REQUEST_CAPTURE = 1;
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photo = new File(getExternalFilesDir(null), "capture.jpg");
        // With the old file gone, a successful capture can only be decoded from the picture just
        // taken, never from an earlier scan's leftover.
        photo.delete();
        // FileProvider resolves this authority, the package name plus .fileProvider, so it has to
        // match the provider declared for the app.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) return;
        if (resultCode != RESULT_OK) {
            ToolToast.warning(this, "已取消扫描", 3000).show();
        } else {
            String code = decode();
            if (code == null) {
                ToolToast.error(this, "无法识别照片中的条码", 3000).show();
            } else {
                Intent scan = new Intent(LocalSys.getScanSvr());
                scan.putExtra(LocalSys.getScanCode(), code);
                sendBroadcast(scan);
            }
        }
        finish();
    }

    /**
     * Loads the photo through ImageHolder.revitionImageSize, binarizes it and lets ZXing try every
     * format it knows. Any exception, including ZXing's NotFoundException when no code is found,
     * becomes null, which the caller reports as an error toast.
     */
    private String decode() {
        try {
            Bitmap bitmap = ImageHolder.revitionImageSize(photo.getAbsolutePath());
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new BitmapLuminanceSource(bitmap)));
            return new MultiFormatReader().decode(binary).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
