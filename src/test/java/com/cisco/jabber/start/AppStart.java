/*
 * Starts the app the way a launcher would and writes the screen that ends up shown to
 * target/start. start builds the first intent from system properties, with an explicit activity
 * taking the place of the manifest launcher. follow then runs that activity and each one it
 * starts, up to a limit. The decor view of the last activity is laid out at a fixed phone size,
 * drawn into a bitmap and saved as a PNG, and dump writes its view tree as indented text next to
 * it.
 */
package com.cisco.jabber.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric the way a launcher does and saves what the screen shows:
 * target/start/screen.png and target/start/views.txt. Not a test: run it with
 * {@code mvn -B test -Dtest=AppStart} and optionally {@code -Dstart.activity=<class>},
 * {@code -Dstart.action=<action>}, {@code -Dstart.data=<uri>}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent;
        String activity = System.getProperty("start.activity", "");
        // With no start.activity given, the launcher intent from the manifest is used; otherwise
        // an explicit component is resolved against the app's package.
        if (activity.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent = new Intent().setComponent(new ComponentName(app, activity));
        }
        // start.action and start.data are applied to either kind of intent, replacing what the
        // launcher intent carried.
        if (!System.getProperty("start.action", "").isEmpty()) {
            intent.setAction(System.getProperty("start.action"));
        }
        if (!System.getProperty("start.data", "").isEmpty()) {
            intent.setData(Uri.parse(System.getProperty("start.data")));
        }
        Activity shown = follow(intent);
        File out = new File("target/start");
        out.mkdirs();
        View root = shown.getWindow().getDecorView();
        // Exact measure specs force 1080 by 1920 whatever size the window had, and measure and
        // layout must both run before draw, or the views have no size to paint.
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter views = new PrintWriter(new File(out, "views.txt"), "UTF-8")) {
            // The first line names the activity shown; the view tree follows beneath it.
            views.println(shown.getClass().getName());
            dump(root, "", views);
        }
        System.out.println("Shown: " + shown.getClass().getName() + " -> " + out.getAbsolutePath());
    }

    /** Starts the activity of the intent, then each activity it starts in turn, and returns the last one. */
    private static Activity follow(Intent intent) throws Exception {
        Activity current = null;
        // At most 10 hops, so activities that keep starting one another cannot loop forever; the
        // activity reached on the tenth hop is returned.
        for (int hop = 0; intent != null && hop < 10; hop++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // Idling lets starts posted during setup happen before the next started activity is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            current = controller.get();
            Intent next = shadowOf(current).getNextStartedActivity();
            // Stops at an intent with no component, such as an implicit browser VIEW, because it
            // cannot be mapped to a class to build.
            if (next == null || next.getComponent() == null) {
                break;
            }
            intent = next;
        }
        return current;
    }

    /**
     * Writes one line per view, indented two spaces per level, with its class, its id, any
     * visibility other than visible, and any non-empty text in quotes.
     */
    private static void dump(View view, String indent, PrintWriter out) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // The id is shown by resource entry name when one can be found; ids with no resource
            // entry throw here and are printed as numbers instead.
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " gone" : " invisible");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
