/*
 * Starts from the launch intent, then repeatedly idles and follows the next started activity until
 * a screen opens none. launchFrom builds the launcher class by reflection, and print walks the
 * final screen's views depth first before the decor view is drawn into a bitmap.
 */
package com.syrizo.tms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the manifest's launcher activity with the ERP stand-in running, follows it
 * to the first screen the user meets, prints that screen's texts and saves it as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = launchFrom(launch);
        // Each pass idles 50 times before peeking, since a screen may start the next one only
        // after its requests return. peek leaves the intent in place for next to take.
        while (true) {
            Activity current = screen;
            // let the screen's requests come back, then follow any screen it opens
            for (int i = 0; i < 50; i++) waitUntil(() -> true);
            Intent nextIntent = shadowOf(current).peekNextStartedActivity();
            if (nextIntent == null) break;
            screen = next(current);
        }
        for (int i = 0; i < 50; i++) waitUntil(() -> true);
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(root);
        // Measuring and laying out at exactly 480x800 gives the decor view the bitmap's size, so
        // draw covers the whole image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target directory must exist there or
        // the stream cannot open.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/start.png");
    }

    private Activity launchFrom(Intent launch) throws Exception {
        @SuppressWarnings("unchecked")
        Class<Activity> cls = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(cls, launch).setup().get();
    }

    private static void print(View v) {
        // A view that is not visible cuts off its whole subtree. An empty text view prints its
        // hint in brackets, and a view with neither prints nothing.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            if (text.isEmpty() && t.getHint() != null) text = "[" + t.getHint() + "]";
            if (!text.isEmpty()) System.out.println(text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
