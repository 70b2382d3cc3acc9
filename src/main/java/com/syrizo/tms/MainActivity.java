/*
 * Hosts the main screen's four tabs. TabAdapter pairs each tab button with a fragment by list
 * position and shows them in the tab container. Resume and permission results are passed through
 * to the adapter and its current fragment. Back asks for confirmation before the activity closes.
 */
package com.syrizo.tms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syrizo.adapter.TabAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity {
    private TabAdapter tabAdapter;
    private Boolean VerifyStatus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        initView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private void initView() {
        // Set before the adapter exists, so onResume, which runs after onCreate, can always call
        // tabAdapter.
        VerifyStatus = true;
        List<Fragment> tabFragmentList = new ArrayList<>();
        List<View> tabViews = new ArrayList<>();
        // Button order must match the fragment order below: position 0 of each list forms the
        // business tab, and so on.
        tabViews.add(findViewById(R.id.GuideBizBtn));
        tabViews.add(findViewById(R.id.GuideVhBtn));
        tabViews.add(findViewById(R.id.GuideQueryBtn));
        tabViews.add(findViewById(R.id.GuideMeBtn));
        tabFragmentList.add(new MainBizFragment());
        tabFragmentList.add(new MainVhFragment());
        tabFragmentList.add(new MainQueryFragment());
        tabFragmentList.add(new MainMyFragment());
        tabAdapter = new TabAdapter(this, R.id.TabContainer, tabFragmentList, tabViews);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (VerifyStatus) tabAdapter.resume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is sent on to whichever tab is showing, so a fragment such as the profile tab
        // gets the requests it started.
        tabAdapter.getCurrentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("确定要退出？");
            builder.setIcon(R.drawable.icon_logo);
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                // The positive button carries the cancel label and only dismisses the dialog. The
                // negative one carries the confirm label and finishes the activity.
                if (which == DialogInterface.BUTTON_POSITIVE) dialog.cancel();
                else if (which == DialogInterface.BUTTON_NEGATIVE) MainActivity.this.finish();
            };
            builder.setPositiveButton("取消", listener);
            builder.setNegativeButton("确定", listener);
            builder.create().show();
        }
        // Returns false for every key without calling super, so back does not close the activity
        // by itself; only the dialog can.
        return false;
    }
}
