package com.syrizo.module.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Full-screen image page of the photo viewer, scaled to fit.
 */
public class PhotoView extends ImageView {
    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FIT_CENTER keeps the whole picture visible, without cropping or stretching.
        setScaleType(ScaleType.FIT_CENTER);
    }
}
