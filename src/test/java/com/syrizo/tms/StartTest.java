package com.syrizo.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
    @Test
    public void firstStartWithoutLoginOpensLogin() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.isFinishing());
        LoginActivity login = next(start);
        // the company code from my.<HoDomain>/app/code fills the server address
        waitUntil(() -> ((android.widget.EditText) login.findViewById(R.id.Login_url)).getText().length() > 0);
        assertEquals("demo.erp-host.example", ((android.widget.EditText) login.findViewById(R.id.Login_url)).getText().toString());
    }
}
