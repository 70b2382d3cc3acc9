/*
 * Shared base for the app's screens: it owns a ScanHelper whose results reach subclasses through
 * onScanSuccess, hides the waiting dialog when any post reply arrives, and manages a single
 * full-screen popup. Key events from devices with an id above zero are diverted to the scanner,
 * except volume and back keys. The scanner is unregistered on pause and registered again on a
 * later resume, with isRunning recording which of the two ran last. Back and the return button
 * both go through onClose, which asks for confirmation while scn is above zero.
 */
package com.syrizo.tms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrizo.net.ThreadPost;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.ScanHelper;
import com.syrizo.xview.PhotoGridView;
import com.rmondjone.locktableview.LockTableView;

import java.util.ArrayList;
import java.util.Date;

public class BaseActivity extends Activity implements ThreadPost.OnPostListener, ScanHelper.OnScanListener {
    /**
     * These are msg.what tags for post replies; POST_INFO and DATA_UPLOAD share the value 200, so
     * one switch cannot use both as case labels.
     */
    protected static final int POST_DATA    = 100;
    protected static final int POST_INFO    = 200;
    protected static final int POST_SAVE    = 190;
    protected static final int POST_CARS    = 310;
    protected static final int POST_LIST    = 300;
    protected static final int POST_DEL     = 400;

    protected static final int DATA_UPLOAD  = 200;
    protected static final int DATA_EXSAVE  = 210;
    protected static final int DATA_PRINT   = 290;
	protected static final int CODE_HANDLE  = 500;
	protected static final int FONT_TABLEV  = 14;

    /**
     * isRunning starts true, so the first onResume does not call register.
     */
    protected Boolean isRunning = true;
    protected PopupWindow popup;
    protected ScanHelper scanHelper;

	protected Activity mContext;
	protected String serialNo = "";
    protected LockTableView mTableView;
	/**
	 * Any scn above zero makes onClose ask before finishing.
	 */
	protected Integer scn=0;
	protected Long startTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// mContext is set first so that setTitle and the other helpers can use it.
		mContext = this;

        scanHelper = new ScanHelper(this, this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected void setTitle(String title, Boolean bAction, String action) {
        TextView textView = mContext.findViewById(R.id.Base_Title);
        textView.setText(title);

        View btnReturn = mContext.findViewById(R.id.Base_Return);
        btnReturn.setVisibility(bAction ? View.VISIBLE : View.GONE);
        TextView mBtnAction = mContext.findViewById(R.id.Base_Action);

        // An empty action text hides the action button; otherwise the button shows the text.
        if(TextUtils.isEmpty(action))
            mBtnAction.setVisibility(View.GONE);
        else
            mBtnAction.setText(action);
    }

    protected LockTableView createTableView(int id, ArrayList<String[]> arrayList) {
		// The table is built inside the view with the given id, with every cell using FONT_TABLEV
		// as its text size.
		mTableView = new LockTableView(this, (ViewGroup)findViewById(id), arrayList, false);
		mTableView.setTextViewSize(FONT_TABLEV);
		return mTableView;
	}

    protected void onScanStart() {
        // startTime is in whole seconds since the epoch, and each scan session gets a fresh
        // serialNo.
        startTime = new Date().getTime() / 1000L;
        serialNo  = LocalSys.createSn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!isRunning) this.scanHelper.register();
        isRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters only while isRunning is true; scanByCamera clears it first, so the pause
        // caused by opening the camera skips unregister while the following resume still
        // registers.
        if(isRunning) this.scanHelper.unregister();
        isRunning = false;
    }

    protected void scanByCamera() {
        isRunning = false;
        startActivity(new Intent(mContext, CaptureActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker and preview results go back to the photo grid that asked (PhotoGridView.pgView).
        if (requestCode == PhotoGridView.REQUEST_IMAGE) PhotoGridView.pgView.handlePhoto(data);
        if (requestCode == PhotoGridView.REQUEST_PREVIE) PhotoGridView.pgView.update();
    }

    @Override
    public void onScan(String code) {
        onScanSuccess(code);
    }

    public void onScanSuccess(String code) {}

    @Override
    public void onPostSuccess(Message msg) {
        LocalSys.hideWaitingDialog();
    }

    protected void showPop(View parent, View popupView) {
        // Any open popup is closed first, so popup holds at most one window.
        hidePop();
        PopupWindow window = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,true);
        window.setAnimationStyle(R.style.AnimationFade);
        window.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0, 0);
        window.setBackgroundDrawable(null);
        // A dismissal by the user also clears the field, so hidePop never acts on a closed window.
        window.setOnDismissListener(() -> popup = null);
        popup = window;
    }

    protected void hidePop() {
        if(popup != null) {
            if (popup.isShowing()) popup.dismiss();
            popup = null;
        }
    }

	public void onClose() {
        if(scn > 0) {
		    // The positive button only closes the dialog, while the negative one finishes the
		    // activity.
		    DialogInterface.OnClickListener dialogOnClick = (dialog, which) -> {
			    if(which == DialogInterface.BUTTON_POSITIVE) {
				    dialog.cancel();
			    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
				    finish();
			    }
		    };

		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("提示").setMessage("当前有扫描数据未上传，\n确定要退出？").setIcon(R.drawable.icon_logo);
		    builder.setPositiveButton("取消", dialogOnClick);
		    builder.setNegativeButton("确定", dialogOnClick);
		    AlertDialog alertDialog = builder.create();
		    alertDialog.show();
	    } else {
            finish();
        }
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        // Events whose device id is above zero, except volume up, volume down and back, go to the
        // scanner and are consumed, so they reach neither views nor onKeyDown.
        if(event.getDeviceId() > 0	&& (keyCode != KeyEvent.KEYCODE_VOLUME_UP)
                && (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) && (keyCode != KeyEvent.KEYCODE_BACK)) {
            this.scanHelper.onScan(event);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is routed to onClose, and false is returned without calling the superclass method.
	    if(keyCode == KeyEvent.KEYCODE_BACK) this.onClose();
		return false;
	}

	@Override
    protected void onDestroy() {
	    hidePop();
		scanHelper.onDestroy();
        super.onDestroy();
    }

}
