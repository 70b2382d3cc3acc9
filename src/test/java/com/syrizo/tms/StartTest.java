package com.syrizo.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrizo.utils.LocalSys;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {
    @Test
    public void firstStartWithoutLoginOpensLogin() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The start screen finishes itself as soon as it has routed the user.
        assertTrue(start.isFinishing());
        LoginActivity login = next(start);
        // the company code from my.<HoDomain>/app/code fills the server address
        waitUntil(() -> ((android.widget.EditText) login.findViewById(R.id.Login_url)).getText().length() > 0);
        assertEquals("demo.erp-host.example", ((android.widget.EditText) login.findViewById(R.id.Login_url)).getText().toString());
    }

    @Test
    public void savedLoginIsCheckedByIndex() {
        // a saved valid token passes Index and opens the main screen
        savedLogin("zhang");
        String token = LocalSys.UserVerify;
        // One-element array so the lambda can hand back the activity.
        StartActivity[] start = new StartActivity[1];
        waitReply("Index", () -> start[0] = Robolectric.buildActivity(StartActivity.class).setup().get());
        assertEquals(token, stub.lastPost("Index").get("v"));
        assertTrue(next(start[0]) instanceof MainActivity);
        assertTrue(start[0].isFinishing());

        // a saved token the server no longer knows: its reason is shown and login opens
        stub.tokens.remove(token);
        waitReply("Index", () -> start[0] = Robolectric.buildActivity(StartActivity.class).setup().get());
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(next(start[0]) instanceof LoginActivity);
        assertTrue(start[0].isFinishing());
    }
}
