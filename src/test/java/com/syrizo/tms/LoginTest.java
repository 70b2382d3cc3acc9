/*
 * Robolectric tests of the login screen as reached from the launcher. They cover input checks that
 * refuse a login without calling the server, a server-side rejection, and a successful login that
 * opens the main screen and stores the user's settings, plus the exit button. Small helpers fill
 * the three fields and press OK, and each check reads the latest toast.
 */
package com.syrizo.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.syrizo.utils.LocalSys;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
    /** The login screen as the launcher reaches it on a first start, its address filled from the company code. */
    private LoginActivity openLogin() {
        // The address field gets its text after setup, so the test waits until it is non-empty
        // before typing into the form.
        LoginActivity login = next(Robolectric.buildActivity(StartActivity.class).setup().get());
        waitUntil(() -> ((EditText) login.findViewById(R.id.Login_url)).getText().length() > 0);
        return login;
    }

    /**
     * All three fields are overwritten on every call, so each check starts from a full, known
     * input.
     */
    private void type(LoginActivity login, String user, String pass, String url) {
        ((EditText) login.findViewById(R.id.Login_user)).setText(user);
        ((EditText) login.findViewById(R.id.Login_pass)).setText(pass);
        ((EditText) login.findViewById(R.id.Login_url)).setText(url);
    }

    /**
     * Presses OK and requires the given text to be the latest toast.
     */
    private void refused(LoginActivity login, String toast) {
        login.findViewById(R.id.Login_OK).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginChecksInputThenSavesSettingsAndOpensMain() {
        LoginActivity login = openLogin();
        assertEquals("demo.erp-host.example", ((EditText) login.findViewById(R.id.Login_url)).getText().toString());
        String url = "demo.erp-host.example";

        // The local checks run one at a time: missing user (which also sets an error on that
        // field), missing password, empty address, then an address the screen rejects. None of
        // them reaches the server, as the zero Login count proves.
        type(login, "", "123456", url);
        refused(login, "请输入用户名！");
        assertEquals("用户名必须", ((EditText) login.findViewById(R.id.Login_user)).getError().toString());
        type(login, "wang", "", url);
        refused(login, "请输入密码！");
        type(login, "wang", "123456", "");
        refused(login, "请输入服务器地址");
        type(login, "wang", "123456", "demo_erp/host");
        refused(login, "服务器地址不合法");
        assertEquals(0, count("Login"));

        // a wrong password: the server's reason
        type(login, "wang", "bad", url);
        // A rejected password shows the server's reason in the toast and starts no activity.
        waitReply("Login", () -> login.findViewById(R.id.Login_OK).performClick());
        assertEquals("登录失败：密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        // the good login, password remembered: settings saved, main screen opened
        type(login, "wang", "123456", url);
        // The remember box is ticked before this login. The password is then found among the saved
        // settings checked below.
        login.findViewById(R.id.Login_Remeber).performClick();
        waitReply("Login", () -> login.findViewById(R.id.Login_OK).performClick());
        // On success the main screen is started and the login screen is finishing.
        assertTrue(next(login) instanceof MainActivity);
        assertTrue(login.isFinishing());
        String token = LocalSys.UserVerify;
        // Every config field is blanked in memory before readConfig, so each value asserted below
        // has to come from storage. The stored address gains the https scheme, though the typed
        // address had none.
        LocalSys.ServerUrl = LocalSys.UserName = LocalSys.UserPass = LocalSys.UserVerify = LocalSys.RealName = "";
        LocalSys.Modules = LocalSys.PosRegex = LocalSys.BoxRegex = "";
        LocalSys.RegBillRegex("");
        LocalSys.readConfig();
        assertEquals("https://demo.erp-host.example", LocalSys.ServerUrl);
        assertEquals("wang", LocalSys.UserName);
        assertEquals("123456", LocalSys.UserPass);
        assertEquals(token, LocalSys.UserVerify);
        // The stored token is one the stub server issued.
        assertTrue(stub.tokens.containsKey(token));
        assertEquals(0, LocalSys.UserType);
        assertEquals("王芳", LocalSys.RealName);
        assertEquals("入库扫描,出库扫描", LocalSys.Modules);
        assertEquals("^KW\\d{4}$", LocalSys.PosRegex);
        assertEquals("^PK\\d{6}$", LocalSys.BoxRegex);
        // The bill regex comes from the user's record on the stub server, and loading it leaves
        // the regex list non-empty.
        assertEquals(stub.find("users", "user", "wang").getString("billrg"), LocalSys.BillRegex);
        assertTrue(!LocalSys.BillRegexs.isEmpty());
    }

    @Test
    public void exitGoesHomeAndEndsTheProcess() {
        LoginActivity login = openLogin();
        // Exit starts the home launcher intent and kills the app's own process.
        login.findViewById(R.id.Login_Exit).performClick();
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
