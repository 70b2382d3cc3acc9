/*
 * Turns an Android Bitmap into the one-byte-per-pixel grid that ZXing decoders read; the grid is
 * filled once in the constructor and then returned whole or row by row.
 */
package com.syrizo.module.scaner;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public class BitmapLuminanceSource extends LuminanceSource {
    private byte[] bitmapPixels;

    public BitmapLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());

        //首先，要取得该图片的像素数组内容
        int[] data = new int[bitmap.getWidth() * bitmap.getHeight()];
        this.bitmapPixels = new byte[bitmap.getWidth() * bitmap.getHeight()];
        // Stride equals the width, so pixel (x, y) lands at index y * width + x, the layout getRow
        // relies on.
        bitmap.getPixels(data, 0, getWidth(), 0, 0, getWidth(), getHeight());

        //将int数组转换为byte数组，也就是取像素值中蓝色值部分作为辨析内容
        for (int i = 0; i < data.length; i++) {
            this.bitmapPixels[i] = (byte) data[i];
        }
    }

    @Override
    public byte[] getMatrix() {
        return bitmapPixels;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        // Copies exactly width bytes starting at y * width; with width 640, row 2 starts at index
        // 1280.
        System.arraycopy(bitmapPixels, y * getWidth(), row, 0, getWidth());
        return row;
    }
}
