/*
 * Drives the profile screen of the main activity through the inherited AppTest helpers. openMe
 * opens the main screen for a user and clicks the guide button, wrapped in waitReply on the User
 * call. One test checks every profile field, then logs out and confirms the token is cleared in
 * memory and in the reloaded config, and that ErpService no longer accepts it. The other test
 * follows the update check through the install-permission request, the confirm dialog, the
 * download and the refused install, then repeats the check with storage removed.
 */
package com.syrizo.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.syrizo.net.ErpService;
import com.syrizo.utils.LocalSys;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MyTest extends AppTest {
    /**
     * Both tests start from the profile tab, so the helper returns the main activity only after
     * the guide-button click wrapped in waitReply("User").
     */
    private MainActivity openMe(String user) {
        MainActivity main = openMain(user);
        waitReply("User", () -> main.findViewById(R.id.GuideMeBtn).performClick());
        return main;
    }

    @Test
    public void meShowsProfileAndLogoutEndsTheSession() {
        MainActivity main = openMe("zhang");
        assertEquals("zhang", text(main, R.id.My_User));
        assertEquals("1001", text(main, R.id.My_Uid));
        assertEquals("张伟", text(main, R.id.My_Name));
        assertEquals("上海网点", text(main, R.id.My_Nw));
        assertEquals("运营部", text(main, R.id.My_Dep));
        assertEquals("13800001111", text(main, R.id.My_Mp));
        assertEquals("上海市浦东新区物流园1号", text(main, R.id.My_Addr));

        // The token is kept before logout because logout must send it as the v field and then
        // blank LocalSys.UserVerify.
        String token = LocalSys.UserVerify;
        waitReply("Login/logout", () -> main.findViewById(R.id.My_Logout).performClick());
        assertTrue(next(main) instanceof LoginActivity);
        assertEquals(token, stub.lastPost("Login/logout").get("v"));
        assertEquals("", LocalSys.UserVerify);
        // Reloading the config shows that the blank token was also saved, not just cleared in
        // memory.
        LocalSys.readConfig();
        assertEquals("", LocalSys.UserVerify);
        // the old token no longer passes Index
        LocalSys.UserVerify = token;
        ErpService erp = new ErpService();
        assertFalse(erp.userCheck());
        assertEquals("登录已失效，请重新登录", erp.getError());

        // My_Exit needs no waitReply, since the assertion only needs the activity to start
        // finishing.
        main.findViewById(R.id.My_Exit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateDownloadsTheNewerVersionAndRefusesItsSignature() {
        MainActivity main = openMe("zhang");
        // Storage permissions and a mounted state are set first, so the only gate left for the
        // version check is the unknown-sources install permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);

        // without the install permission the settings screen is asked first; granted, the check goes on
        main.findViewById(R.id.My_Version).performClick();
        // The result request is kept so that the same intent can be answered later with RESULT_OK,
        // which resumes the check. A count of 0 shows that no version request went out while the
        // permission was missing.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.getAction());
        assertEquals(0, count("/app/ver/c/tmsapp"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        waitReply("/app/ver/c/tmsapp", () -> shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null));

        // 2.1.0 on the server is newer than the installed 2.0.6: confirm, download, refuse the foreign archive
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检测到有新版本，点击确定进行更新", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's handler show the progress dialog
        // before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The download and install attempt is over once no work is pending and a toast exists.
        waitUntil(() -> settled() && ShadowToast.getLatestToast() != null);
        // Max and progress are both compared with the stored archive's byte length, so a finished
        // download must end at max. For example, a 5000-byte archive must leave the dialog at 5000
        // of 5000.
        int size = stub.stored.get("/download/tmsapp-2.1.0.apk").length;
        assertEquals(size, progress.getMax());
        assertEquals(size, progress.getProgress());
        assertFalse(progress.isShowing());
        assertEquals("新版本安装包签名与当前应用不一致，无法安装", toast());
        // The refused archive must be deleted from the external files dir, and the process must
        // not be killed.
        assertFalse(new File(main.getExternalFilesDir(null), "update.apk").exists());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // no storage: the download fails with its reason
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        waitReply("/app/ver/c/tmsapp", () -> main.findViewById(R.id.My_Version).performClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "下载新版本失败，存储卡不存在".equals(toast()));
    }
}
