/*
 * Runs the login screen. It pre-fills the form from the shared LocalSys settings. When the server
 * address field is empty, it asks a code service on a background thread for a host to fill in. On
 * OK it checks the input and may save the address, then logs in on a worker thread. Worker threads
 * never touch views directly: each result goes to the main-thread handler as a message code, where
 * 1 opens MainActivity and closes this screen, 0 shows the error, and 9 fills in the address.
 */
package com.syrizo.tms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.net.ErpService;
import com.syrizo.utils.LocalSys;

import java.util.HashMap;

public class LoginActivity extends Activity {
    /**
     * Keeps this activity as a Context, so the worker threads, the handler lambda and the inner
     * listener can pass it to Toast, Intent and the waiting dialog.
     */
    private Activity mContext;
    private EditText mLogin_user;
    private EditText mLogin_pass;
    private EditText mLogin_url;
    private CheckBox mLogin_Remeber;
    private CheckBox mLogin_Server;
    private TextView mLogin_Title;
    /**
     * Set from the form on each OK tap, before the login thread that reads them is started.
     */
    private String strUser;
    private String strPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        initView();
        getCode();
    }

    private void initView() {
        mLogin_user = findViewById(R.id.Login_user);
        mLogin_pass = findViewById(R.id.Login_pass);
        mLogin_url = findViewById(R.id.Login_url);
        mLogin_Remeber = findViewById(R.id.Login_Remeber);
        mLogin_Server = findViewById(R.id.Login_Server);
        mLogin_Title = findViewById(R.id.Login_Title);
        OnClickLietener onClickLietener = new OnClickLietener();
        mLogin_url.setOnClickListener(onClickLietener);
        mLogin_Server.setOnClickListener(onClickLietener);
        findViewById(R.id.Login_OK).setOnClickListener(onClickLietener);
        findViewById(R.id.Login_Exit).setOnClickListener(onClickLietener);

        setLoginTitle();
        mLogin_user.setText(LocalSys.UserName);
        mLogin_pass.setText(LocalSys.UserPass);
        setUrl(LocalSys.ServerUrl);
        ((TextView) findViewById(R.id.Login_DeviceId)).setText(String.format("设备号为%s", LocalSys.DeviceID));
        // The remember box starts checked only when LocalSys already holds a non-empty password.
        mLogin_Remeber.setChecked(!LocalSys.UserPass.isEmpty());
        // The address field starts visible, with the server box checked, only when LocalSys.IsUrl
        // rejects the stored ServerUrl.
        showUrl(!LocalSys.IsUrl(LocalSys.ServerUrl));

        // Focus goes to the first field the user still has to fill: the user name if none is
        // stored, otherwise the password.
        if (LocalSys.UserName.isEmpty()) mLogin_user.requestFocus();
        else mLogin_pass.requestFocus();
    }

    private void setLoginTitle() {
        mLogin_Title.setText(String.format("登陆%s", LocalSys.Company));
    }

    private void setUrl(String sUrl) {
        mLogin_url.setText(sUrl.replaceAll("(?i)^http.*//", ""));
    }

    private void getCode() {
        // Returns at once unless the address field is empty, so a stored or typed address is not
        // replaced by this request.
        if (!TextUtils.isEmpty(mLogin_url.getText())) return;
        String sUrl = String.format("http://my.%s/app/code", LocalSys.HoDomain);
        new Thread() {
            public void run() {
                // The HTTP call runs off the main thread, and its raw result goes to handler as
                // message 9 for the UI to handle.
                Message msg = handler.obtainMessage();
                msg.what = 9;
                msg.obj = new ErpService().httpPost(sUrl, new HashMap<>());
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * The handler is built during construction on the main thread, so this callback runs there and
     * may touch views. Codes 0 and 1 come from the login thread and 9 from getCode.
     */
    Handler handler = new Handler(msg -> {
        // Runs for every message, including code 9, which getCode sends without ever showing a
        // waiting dialog.
        LocalSys.hideWaitingDialog();
        switch (msg.what) {
            case 0:
                Toast.makeText(mContext, "登录失败：" + msg.obj.toString(), Toast.LENGTH_LONG).show();
                break;
            case 1://登录成功
                startActivity(new Intent(mContext, MainActivity.class));
                finish();
                break;
            case 9:
                JSONObject jsonObject = (JSONObject) msg.obj;
                String sUrl = jsonObject.getString("data");
                if (!TextUtils.isEmpty(sUrl) && TextUtils.isEmpty(mLogin_url.getText()))
                    setUrl(String.format("http://%s.%s", sUrl, LocalSys.HoDomain));
                break;
        }
        // Returning false marks the message as not handled, so Handler.handleMessage still runs
        // after this callback.
        return false;
    });

    private void showUrl(boolean bVisible) {
        // Keeps the checkbox state and the field visibility in step, whether the call comes from
        // initView or from a tap on the box.
        mLogin_Server.setChecked(bVisible);
        mLogin_url.setVisibility(bVisible ? View.VISIBLE : View.GONE);
    }

    private boolean saveUrl() {
        String sUrl = mLogin_url.getText().toString();
        if (TextUtils.isEmpty(sUrl)) {
            Toast.makeText(mContext, "请输入服务器地址", Toast.LENGTH_LONG).show();
            return false;
        } else if (!sUrl.matches("(?i)^[a-z0-9][-a-zA-Z0-9]{0,62}(\\.[a-z0-9][-a-z0-9]{0,62})+$")) {
            Toast.makeText(mContext, "服务器地址不合法", Toast.LENGTH_LONG).show();
            return false;
        } else if (mLogin_Server.isChecked()) {
            // The address is written to LocalSys only when the server box is checked, with https
            // added in front. Unchecked, the check still has to pass, but nothing is saved.
            LocalSys.ServerUrl = String.format("https://%s", sUrl);
            LocalSys.saveConfig();
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the whole task to the background and keeps this activity alive, instead
            // of finishing it.
            moveTaskToBack(true);
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    private class OnClickLietener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.Login_url:
                    // A tap on the address field starts a fetch only if the field is still empty
                    // (see getCode).
                    getCode();
                    break;
                case R.id.Login_Exit:
                    // Brings up the home screen first, then kills this app's own process.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                //登录
                case R.id.Login_OK:
                    //获取登录名和密码；
                    LoginActivity.this.strUser = mLogin_user.getText().toString();
                    LoginActivity.this.strPass = mLogin_pass.getText().toString();
                    //验证登录信息的合法性
                    if (LoginActivity.this.strUser.isEmpty()) {
                        mLogin_user.setError(Html.fromHtml("<font color=#FFFFFF>用户名必须</font>"));
                        Toast.makeText(mContext, "请输入用户名！", Toast.LENGTH_SHORT).show();
                    } else if (LoginActivity.this.strPass.isEmpty()) {
                        mLogin_pass.setError(Html.fromHtml("<font color=#FFFFFF>密码必须</font>"));
                        Toast.makeText(mContext, "请输入密码！", Toast.LENGTH_SHORT).show();
                    } else if (!saveUrl()) {
                    } else {
                        // Reached only after the user name, password and address have all passed.
                        // A failed saveUrl has already shown its own toast, which is why that
                        // branch is empty.
                        LocalSys.showWaitingDialog(mContext, "请稍候，登录中");
                        new Thread() {
                            public void run() {
                                Message msg = handler.obtainMessage();
                                ErpService erpService = new ErpService();
                                // The remember flag is read from the checkbox on this worker
                                // thread. The error text is attached whether login succeeds or
                                // not, but only code 0 shows it.
                                msg.what = erpService.userLogin(strUser, strPass, mLogin_Remeber.isChecked()) ? 1 : 0;
                                msg.obj = erpService.getError();
                                handler.sendMessage(msg);
                            }
                        }.start();
                    }
                    break;
                //是否设置服务器
                case R.id.Login_Server:
                    showUrl(mLogin_Server.isChecked());
                    break;
            }
        }
    }

}
