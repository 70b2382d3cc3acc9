/*
 * Shows the user's profile tab. Name, city and login time come straight from LocalSys, and the
 * rest is fetched in the background through ThreadPool and ThreadPost, with the reply arriving in
 * onPostSuccess. isLoaded stops a new fetch on every resume once a reply succeeds, and logout
 * clears it. Tapping the version starts a chain of steps: storage permissions, then on Android O
 * and later the unknown-sources install permission, then UpdateHelper.checkVersion. Request codes
 * 9999 and 9998 bring each step's result back into checkUpdate.
 */
package com.syrizo.tms;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.net.ErpService;
import com.syrizo.net.ThreadPool;
import com.syrizo.net.ThreadPost;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;
import com.syrizo.utils.UpdateHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class MainMyFragment extends BaseFragment {
    private TextView mMy_User;
    private TextView mMy_Uid;
    private TextView mMy_Logintime;
    private TextView mMy_Name;
    private TextView mMy_City;
    private TextView mMy_Nw;
    private TextView mMy_Dep;
    private TextView mMy_Mp;
    private TextView mMy_Addr;
    private TextView mMy_Version;
    private TextView mLabel_Name;
    private String version;
    /**
     * Becomes true only after a successful profile reply, so a failed or pending fetch is tried
     * again on the next resume.
     */
    private boolean isLoaded=false;//数据是否下载完成

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up through the host activity, so this has to run after the fragment
        // view is attached.
        initView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume until a reply succeeds. After a logout, the next resume of
        // this fragment loads the profile again.
        if (!isLoaded) initContent();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initView() {
        mMy_User = mContext.findViewById(R.id.My_User);
        mMy_Logintime = mContext.findViewById(R.id.My_Logintime);
        mMy_Uid = mContext.findViewById(R.id.My_Uid);
        mMy_Name = mContext.findViewById(R.id.My_Name);
        mMy_Nw = mContext.findViewById(R.id.My_Nw);
        mMy_Dep = mContext.findViewById(R.id.My_Dep);
        mMy_City = mContext.findViewById(R.id.My_City);
        mMy_Mp = mContext.findViewById(R.id.My_Mp);
        mMy_Addr = mContext.findViewById(R.id.My_Addr);
        mMy_Version = mContext.findViewById(R.id.My_Version);
        mLabel_Name = mContext.findViewById(R.id.Label_Name);
        MyOnclickListener lietener = new MyOnclickListener();
        mContext.findViewById(R.id.My_Exit).setOnClickListener(lietener);
        mContext.findViewById(R.id.My_Logout).setOnClickListener(lietener);
        mMy_Version.setOnClickListener(lietener);
    }

    private void initContent() {
        // User type 1 shows the label for a plate number in the name field; every other type shows
        // the label for a name.
        mLabel_Name.setText(LocalSys.UserType == 1 ? "车牌号" : "姓名");
        mMy_User.setText(LocalSys.UserName);
        mMy_Logintime.setText(String.format("登陆时间：%s", LocalSys.LoginTime));
        mMy_Name.setText(LocalSys.RealName);
        mMy_City.setText(LocalSys.UserCity);
        //下载我的信息
        ThreadPool.execute(new ThreadPost(this, "User", new HashMap<>(), POST_DATA));
    }

    /**
     * isClick controls whether missing storage permissions are requested. Callbacks pass false, so
     * a refused request ends the chain rather than asking again.
     */
    private void checkUpdate(boolean isClick) {
        //申请权限
        ArrayList<String> mPermissionList = new ArrayList<String>();
        mPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        //获取未授权的权限
        ArrayList<String> notGranted = new ArrayList<String>();
        for (String granted : mPermissionList) {
            if (ContextCompat.checkSelfPermission(mContext, granted) != PackageManager.PERMISSION_GRANTED)
                notGranted.add(granted);
        }
        // Goes on only when both storage permissions are already granted. For example, a tap with
        // write access missing requests it with code 9999, and the result re-runs this method with
        // isClick false.
        if (notGranted.size() == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String sPkg = mContext.getPackageName();
                boolean hasInstallPermission = mContext.getPackageManager().canRequestPackageInstalls();
                if (!hasInstallPermission) {
                    Uri packageURI = Uri.parse("package:" + sPkg);
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    // Opens the system settings page for this package. Code 9998 leads back to
                    // checkUpdate through onActivityResult.
                    startActivityForResult(intent, 9998);
                } else new UpdateHelper(mContext).checkVersion();
            } else new UpdateHelper(mContext).checkVersion();
        } else if (isClick)
            requestPermissions(notGranted.toArray(new String[notGranted.size()]), 9999);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is not read here; the permissions are checked again through
        // checkSelfPermission inside checkUpdate.
        if (requestCode == 9999) checkUpdate(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from the settings page starts the check again; any other result
        // leaves the update chain where it is.
        if (requestCode == 9998 && resultCode == Activity.RESULT_OK)
            checkUpdate(false);
    }

    @Override
    public void onPostSuccess(Message msg) {
        super.onPostSuccess(msg);
        JSONObject resp = (JSONObject) msg.obj;
        // The server marks success with status 1. Any other status shows its info text and leaves
        // isLoaded false.
        boolean bok = resp.getInteger("status") == 1;
        if (!bok)
            ToolToast.info(mContext, resp.getString("info"), 3000).show();
        else {
            // The user field is overwritten with the server's value, replacing the LocalSys name
            // set in initContent.
            JSONObject data = resp.getJSONObject("data");
            mMy_User.setText(data.getString("user"));
            mMy_Uid.setText(data.getString("uid"));
            mMy_Nw.setText(data.getString("nwname"));
            mMy_Dep.setText(data.getString("dep"));
            mMy_Mp.setText(data.getString("mp"));
            mMy_Addr.setText(data.getString("addr"));
            isLoaded = true;
        }
    }

    private class MyOnclickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.My_Version:
                    checkUpdate(true);
                    break;
                case R.id.My_Exit://退出程序
                    mContext.finish();
                    break;
                case R.id.My_Logout://退出登录
                    // Cleared before the login screen opens, so this tab fetches the profile again
                    // when it is next resumed.
                    isLoaded=false;
                    new Thread() {
                        public void run() {
                            // The logout call runs on its own thread and is not awaited; the login
                            // screen opens right away.
                            new ErpService().userLogout();
                        }
                    }.start();
                    startActivity(new Intent(mContext, LoginActivity.class));
                    break;
            }
        }
    }
}
