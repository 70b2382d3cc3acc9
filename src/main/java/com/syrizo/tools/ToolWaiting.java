/*
 * Shows a full-width, centred waiting dialog with a message and hides it again. show returns the
 * Dialog it created and keeps no reference to it, so the caller must hold that Dialog and pass it
 * to hide.
 */
package com.syrizo.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrizo.tms.R;

/**
 * Waiting 等待提示框
 */
public class ToolWaiting {

    public static Dialog show(Context mContext, String msg) {
        View view = View.inflate(mContext, R.layout.dialog_waiting, null);
        LinearLayout layout = view.findViewById(R.id.dialog_waiting_view);
        TextView tipTextView = view.findViewById(R.id.tipTextView);
        tipTextView.setText(msg);
        // A new dialog is built on every call, so calling show twice without hide leaves two
        // dialogs on screen.
        Dialog loadingDialog = new Dialog(mContext, R.style.DialogWaitingStyle);
        // The dialog cannot be dismissed with back or by touching outside, so hide is the only way
        // to close it.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window spans the full width but wraps its height, and the gravity keeps it
        // vertically centred.
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.PopWindowAnimStyle);
        loadingDialog.show();
        return loadingDialog;
    }

    public static void hide(Dialog loadingDialog){
        // A null or already dismissed dialog is ignored, so hide can be called more than once.
        if(loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }
}
