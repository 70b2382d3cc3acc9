package com.syrizo.module.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Turns a picture into the 1-bit rows a label printer's BITMAP command takes.
 */
public class PrintPicture {
    public static Bitmap toGrayscale(Bitmap src) {
        Bitmap gray = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 makes red, green and blue equal, so bitmapToBWPix can read the blue byte
        // alone.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(src, 0, 0, paint);
        return gray;
    }

    public static Bitmap resizeImage(Bitmap src, int w, int h) {
        return Bitmap.createScaledBitmap(src, w, h, true);
    }

    /**
     * One byte a pixel, row after row: 1 for a dark pixel, 0 for a light one.
     */
    public static byte[] bitmapToBWPix(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] bw = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // Only the low (blue) byte counts and alpha is ignored, so pass a grayscale image; 0
            // to 127 counts as dark.
            bw[i] = (byte) ((pixels[i] & 0xff) < 128 ? 1 : 0);
        }
        return bw;
    }

    /**
     * Packs eight pixels into each byte, the leftmost in the high bit; a printed dot is a 0 bit.
     */
    public static byte[] pixToTscCmd(byte[] pix) {
        // Expects the width to be a multiple of eight, since all rows are packed as one stream and
        // the last pix.length % 8 pixels are dropped. Pixels 1,0,0,0,0,0,0,0 give 0x7F.
        byte[] cmd = new byte[pix.length / 8];
        for (int i = 0; i < cmd.length; i++) {
            int b = 0;
            for (int k = 0; k < 8; k++) {
                b = (b << 1) | (pix[i * 8 + k] == 1 ? 0 : 1);
            }
            cmd[i] = (byte) b;
        }
        return cmd;
    }
}
