/*
 * Renders text as a QR code bitmap with ZXing. The encoder's bit matrix is copied pixel by pixel
 * into black and white ARGB pixels, row by row at index y * w + x. The bitmap is shown in the
 * given view when there is one.
 */
package com.syrizo.tools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;

public class ToolQrcode {
    /**
     * Encodes the text as a QR code of w x h pixels and shows it in the image view.
     */
    public static Bitmap createQRCode(String text, int w, int h, ImageView view) {
        HashMap<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // A border one module wide, narrower than ZXing's default quiet zone, so the code fills
        // more of the w x h area.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h, hints);
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            if (view != null) view.setImageBitmap(bitmap);
            return bitmap;
        } catch (WriterException e) {
            // Text the encoder cannot handle returns null and leaves the view unchanged.
            return null;
        }
    }
}
