package com.syrizo.tools;

import android.app.Dialog;
import android.content.Context;

/**
 * Plain dialog with the given theme; the pay QR code is shown in it.
 */
public class ToolDialog extends Dialog {
    public ToolDialog(Context context, int theme) {
        // theme is a style resource id; 0 gives the context's default dialog theme.
        super(context, theme);
    }
}
