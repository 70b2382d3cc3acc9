package com.syrizo.module.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.syrizo.utils.LocalSys;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds a bitmap or a file path; the bitmap is decoded from the path on first access and then
 * cached in the field, which is not serialized: a copy decodes it again.
 */
public class ImageHolder implements Serializable {

	public transient Bitmap bitmap;
	public String path;

	public Bitmap getBitmap() {
		if (bitmap == null) {
			try {
				bitmap = revitionImageSize(path);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	public static Bitmap revitionImageSize(String path) throws IOException {
		int size = 0;
		int widthMax = 1000, heightMax = 1000;	//图片最大宽、高
		BufferedInputStream bin = new BufferedInputStream(open(path));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(bin, null, options);
		bin.close();
		// Finds the smallest power-of-two shift that brings both sides within 1000 px, e.g.
		// 3000x2000 needs shift 2, giving 750x500.
		while (true) {
			if ((options.outWidth >> size) > widthMax || (options.outHeight >> size) > heightMax) {
				size++;
				continue;
			}
			break;
		}
		// The first stream was consumed by the bounds-only decode, so the file is opened again for
		// the real decode.
		bin = new BufferedInputStream(open(path));
		options.inSampleSize = (int) Math.pow(2d, size);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeStream(bin, null, options);
		bin.close();
		return bitmap;
	}

	/**
	 * Picked images come as content:// (or file://) URIs, camera shots as plain file paths.
	 */
	private static InputStream open(String path) throws IOException {
		if (path.contains("://")) return LocalSys.context.getContentResolver().openInputStream(Uri.parse(path));
		return new FileInputStream(new File(path));
	}

	/**
	 * Shared static list, so every user of ImageHolder sees the same entries.
	 */
	public static ArrayList<ImageHolder> imageList = new ArrayList<ImageHolder>();
}
