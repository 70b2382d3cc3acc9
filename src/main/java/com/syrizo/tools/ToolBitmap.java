package com.syrizo.tools;

import android.graphics.Bitmap;

import com.syrizo.module.photo.ImageHolder;
import com.syrizo.net.ProgressUpload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ToolBitmap {
    /**
     * Writes a compressed JPEG copy of the image into ProgressUpload.PATH under the same file name
     * and returns the copy's path; the original is left untouched.
     */
    public static String compressImage(String path) throws IOException {
        Bitmap bitmap = ImageHolder.revitionImageSize(path);
        if (bitmap == null) throw new IOException("无法读取图片：" + path);
        // A copy with the same file name already in PATH is overwritten.
        File out = new File(ProgressUpload.PATH, new File(path).getName());
        FileOutputStream fos = new FileOutputStream(out);
        // JPEG quality is 60 of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
        fos.close();
        return out.getAbsolutePath();
    }
}
