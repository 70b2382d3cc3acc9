package com.syrizo.tms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.erpstub.ErpStub;
import com.syrizo.net.ProgressUpload;
import com.syrizo.tools.ToolToast;
import com.syrizo.utils.LocalSys;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: runs the ERP stand-in in-process, resets the app's static state, and
 * waits for replies the way the app receives them (worker thread, then the main looper).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ErpStub stub;
    protected Application app;

    @Before
    public void startStub() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = ErpStub.start();
        // Robolectric's MediaPlayer needs info for each data source. Here every sound lasts 100 ms
        // and is ready at once, so ToolBeep plays in tests.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // LocalSys is static and outlives a test; everything is reset so one test's login never
        // leaks into the next.
        LocalSys.context = app;
        LocalSys.ServerUrl = LocalSys.Company = LocalSys.UserName = LocalSys.UserPass = "";
        LocalSys.UserVerify = LocalSys.RealName = LocalSys.UserMp = LocalSys.UserCity = LocalSys.LoginTime = "";
        LocalSys.Modules = LocalSys.PosRegex = LocalSys.BoxRegex = LocalSys.ScanSvr = LocalSys.ScanCode = "";
        LocalSys.DeviceID = LocalSys.Barcode = "";
        LocalSys.UserType = 0;
        LocalSys.RegBillRegex("");
        LocalSys.Defs = new JSONObject();
        LocalSys.waitingDialog = null;
        // ToolToast keeps its current toast in a private static field; clearing it starts each
        // test without one. Renaming the field breaks this lookup.
        Field toast = ToolToast.class.getDeclaredField("currentToast");
        toast.setAccessible(true);
        toast.set(null, null);
        // The phone has a storage card. Each test has new storage folders: ProgressUpload.PATH
        // (fixed at class init) is made again, and FileProvider forgets the roots it cached.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new java.io.File(ProgressUpload.PATH).mkdirs();
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void stopStub() {
        // Stopped after every test, so each test starts its own.
        stub.stop();
    }

    /** Saves a login as the login screen would after the stand-in accepted this user. */
    protected void savedLogin(String user) {
        JSONObject u = stub.find("users", "user", user);
        LocalSys.ServerUrl = "http://demo.erp-host.example";
        LocalSys.UserName = user;
        LocalSys.RealName = u.getString("name");
        LocalSys.UserCity = u.getString("city");
        LocalSys.UserVerify = stub.login(user);
        // The user type follows the token prefix.
        LocalSys.UserType = LocalSys.UserVerify.startsWith("vh") ? 1 : 0;
        LocalSys.Modules = u.containsKey("modules") ? u.getString("modules") : "";
        LocalSys.PosRegex = u.containsKey("posrg") ? u.getString("posrg") : "";
        LocalSys.BoxRegex = u.containsKey("boxrg") ? u.getString("boxrg") : "";
        LocalSys.RegBillRegex(u.containsKey("billrg") ? u.getString("billrg") : "");
        // Saved, so a screen built afterwards reads this login.
        LocalSys.saveConfig();
    }

    /** Runs the main looper until the condition holds, giving worker threads time to answer. */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Replies are posted to the main looper, so it is run before each check. The limit is
            // 10 s.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the stand-in has answered one more call of the module and the app has taken the reply. */
    protected void waitReply(String module, Runnable action) {
        // Counted before the action, so calls already made don't count as the reply.
        int before = count(module);
        action.run();
        // A counted call is not enough: settled also waits until the reply has been handled, and
        // the last idle runs whatever that posted.
        waitUntil(() -> count(module) > before && settled());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** No request is being answered and no thread is running the app's code off the main thread. */
    protected boolean settled() {
        if (!stub.idle()) return false;
        // Idle pool threads wait in JDK frames only, so any thread with an app frame is still
        // working. The test's own thread runs com.syrizo code and is skipped.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : e.getValue()) {
                // the stand-in's own threads (its TLS tunnel) are not the app's
                if (frame.getClassName().startsWith("com.syrizo.") && !frame.getClassName().startsWith("com.syrizo.erpstub.")) return false;
            }
        }
        return true;
    }

    protected int count(String module) {
        // Read under the stub's lock, and case is ignored in module names.
        synchronized (stub) {
            int n = 0;
            for (String c : stub.calls) if (c.equalsIgnoreCase(module)) n++;
            return n;
        }
    }

    /** The activity the given one started last, created and resumed as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) {
        // getNextStartedActivity takes the intent off the queue, so each start is returned once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity was started");
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app as the launcher does with a saved login and returns the main screen. */
    protected MainActivity openMain(String user) {
        savedLogin(user);
        // An array lets the lambda hand the activity out. It is built inside waitReply so its
        // Index call is counted.
        StartActivity[] start = new StartActivity[1];
        waitReply("Index", () -> start[0] = Robolectric.buildActivity(StartActivity.class).setup().get());
        return next(start[0]);
    }

    /** Opens a business-menu module as the user does: saved login, main screen, tap on the menu item. */
    protected <T extends Activity> T openModule(String user, String name) {
        MainActivity main = openMain(user);
        android.widget.GridView grid = main.findViewById(R.id.Main_GridView);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A fresh row from the adapter, matched by its label and passed to the click listener.
            android.view.View item = grid.getAdapter().getView(i, null, grid);
            if (name.equals(((android.widget.TextView) item.findViewById(R.id.ItemGridText)).getText().toString())) {
                grid.performItemClick(item, i, i);
                return next(main);
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    protected static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the view tagged with the data key under the root view. */
    protected static String tag(Activity a, int root, String tag) {
        return ((android.widget.TextView) a.findViewById(root).findViewWithTag(tag)).getText().toString();
    }

    /** The text of the latest toast, also of ToolToast's custom-view toasts. */
    protected String toast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        android.view.View view = toast == null ? null : toast.getView();
        // A toast with no custom view is read as a plain text toast.
        return view == null ? ShadowToast.getTextOfLatestToast()
                : ((android.widget.TextView) view.findViewById(R.id.toast_text)).getText().toString();
    }
}
