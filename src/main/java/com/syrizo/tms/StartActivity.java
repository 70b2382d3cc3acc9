/*
 * Splash screen that either forwards to the login screen or verifies a stored user on a background
 * thread. The result is posted to a main-thread handler, which then opens MainActivity or
 * LoginActivity and closes the splash.
 */
package com.syrizo.tms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.syrizo.net.ErpService;
import com.syrizo.utils.LocalSys;

public class StartActivity extends Activity{
    public static final int VERIFY_FAILED = 110;
    public static final int VERIFT_SUCCESS = 111;

    private Activity mContext;
    private Handler handler=new Handler(msg -> {
            LocalSys.hideWaitingDialog();
            switch (msg.what) {
                case VERIFY_FAILED:
                    // On failure the reason is shown and the login screen replaces the splash.
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_LONG).show();
                    startActivity(new Intent(mContext, LoginActivity.class));
                    finish();
                    break;
                case VERIFT_SUCCESS:
                    startActivity(new Intent(mContext, MainActivity.class));
                    finish();
                    break;
            }
            return false;
        }

    );

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A relaunch that lands on an existing task closes this extra splash at once, leaving the
        // running screens in place.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        mContext = this;
        setContentView(R.layout.activity_splash);
        // Assigned before the LocalSys calls that follow.
        LocalSys.context = getApplicationContext();
        LocalSys.readConfig();
        verify();
    }


    private void verify() {
        // With no stored verification value, the check is skipped and the login screen opens
        // directly.
        if(!TextUtils.isEmpty(LocalSys.UserVerify)){
            LocalSys.showWaitingDialog(mContext,"请稍候，正在确认身份...");
            new Thread() {
                @Override
                public void run() {
                    ErpService erp = new ErpService();
                    Message msg = handler.obtainMessage();
                    // The error text is attached on success as well; only the failure case
                    // displays it.
                    msg.what = !erp.userCheck() ? VERIFY_FAILED : VERIFT_SUCCESS;
                    msg.obj = erp.getError();
                    handler.sendMessage(msg);
                }
            }.start();
        }
        else{
            startActivity(new Intent(mContext, LoginActivity.class));
            finish();
        }
    }
}
