/*
 * Gives fragments the same scanner, waiting dialog and popup support as the activity base. The
 * scanner exists only after a subclass calls initScan, so each lifecycle method checks it for
 * null, and scans reach onScanSuccess only while the fragment is visible.
 */
package com.syrizo.tms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.syrizo.net.ThreadPost;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.ScanHelper;

public class BaseFragment extends Fragment implements ThreadPost.OnPostListener, ScanHelper.OnScanListener {
	protected static final int POST_DATA    = 100;
	protected static final int POST_INFO    = 200;
    protected static final int POST_SAVE    = 190;
	protected static final int POST_LIST    = 300;

	protected Boolean isRunning = true;
    protected PopupWindow popup;
    protected ScanHelper scanHelper;

	protected Activity mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is the host activity, taken in onCreate, and is null before that.
        mContext = this.getActivity();
    }

    @Override
	public void onDestroy() {
		hidePop();
    	if(scanHelper != null) scanHelper.onDestroy();
		super.onDestroy();
	}

    @Override
    public void onResume() {
        super.onResume();
		// Registers only after a pause ran unregister or scanByCamera cleared isRunning, as in the
		// activity base.
		if(!isRunning && scanHelper != null)  scanHelper.register();
        isRunning = true;
    }

    @Override
    public void onPause() {
        super.onPause();
		if(isRunning && scanHelper != null) scanHelper.unregister();
        isRunning = false;
    }

	protected void scanByCamera() {
	    isRunning = false;
		startActivity(new Intent(mContext, CaptureActivity.class));
	}

    @Override
    public void onScan(String code) {
	    // Hidden fragments ignore scans, so only the visible one reacts.
	    if(isVisible()) onScanSuccess(code);
    }

	public void onScanSuccess(String code) {}

    protected void initScan() {
        // Uses mContext, so it must run after onCreate has set it.
        scanHelper = new ScanHelper(mContext, this);
    }

	@Override
	public void onPostSuccess(Message msg) {
		LocalSys.hideWaitingDialog();
	}

	protected void waiting(String txtMessage) {
		// A null message falls back to a default waiting text.
		if(txtMessage == null) txtMessage = "请稍候...";
		LocalSys.showWaitingDialog(mContext, txtMessage);
	}

	protected void showPop(View parent, View popupView) {
        hidePop();
		PopupWindow window = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,true);
		window.setAnimationStyle(R.style.AnimationFade);
		window.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0, 0);
		// No dismiss listener is set here, so popup keeps the window after a user dismissal until
		// hidePop runs.
		popup = window;
	}

    protected void hidePop() {
        if(popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

}
