/*
 * Checks that tapping emoticons in the chat's emoticon panel appends their text to the input and
 * leaves the panel open. Taps are sent as down and up touch events through the activity rather
 * than performClick, so touch dispatch along the way is exercised. tap first clears up to three
 * OverlayView tips lying over the screen. withDescription finds the emoticon button by its content
 * description.
 */
package com.cisco.jabber.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.cisco.im.intune.R;
import com.cisco.jabber.system.widgets.OverlayView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** D7: emoticons picked from the chat's emoticon panel go into the input box. */
@RunWith(RobolectricTestRunner.class)
public class EmoticonPanelTest {
    private static final String BOB = "bob@example.test";

    @Before
    public void setUp() {
        ChatWorld.reset();
        ChatWorld.signIn();
        ChatWorld.addUser(BOB, "Bob");
    }

    static View withDescription(View view, String description) {
        // Searches depth-first like findText, but matches on content description. String.valueOf
        // lets views without a description be compared without throwing.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withDescription(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger's tap on the view, given to the screen as touches; first-run tips over the screen take a tap each first. */
    static void tap(Activity activity, View view) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // While the top decor child is an OverlayView, taps it, at most three times, so each tip
        // takes its own tap. With no overlay the loop does not run.
        for (int i = 0; i < 3 && decor.getChildAt(decor.getChildCount() - 1) instanceof OverlayView; i++) {
            touch(activity, decor.getChildAt(decor.getChildCount() - 1));
        }
        touch(activity, view);
    }

    private static void touch(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Touches the view's centre in window coordinates. For example, a view at (100, 400) sized
        // 80 by 60 is touched at (140, 430).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down. The looper is then idled for one second of its
        // clock, so click handling posted with a delay runs.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void twoTappedEmoticonsLandInTheInputAndThePanelStays() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("TO_CHAT_URI", BOB);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ChatWorld.idle();

        View button = withDescription(chat.findViewById(R.id.multimedia_input), chat.getString(R.string.label_emo_button));
        assertNotNull(button);
        // The tap goes to the parent of the described view rather than to that view itself.
        tap(chat, (View) button.getParent());
        ViewPager pager = chat.findViewById(R.id.pager);
        // The pager's first page is the emoticon grid, and its first two cells are tapped in
        // order.
        GridView grid = (GridView) pager.getChildAt(0);
        tap(chat, grid.getChildAt(0));
        tap(chat, grid.getChildAt(1));

        String first = String.valueOf(((app.ui.emoticons.Emoticon) grid.getItemAtPosition(0)).getText(chat));
        String second = String.valueOf(((app.ui.emoticons.Emoticon) grid.getItemAtPosition(1)).getText(chat));
        // The expected text is built from the two grid items' own text, so the check holds
        // whichever emoticons come first. The pager must still be shown after both taps.
        assertEquals(first + second, ((EditText) chat.findViewById(R.id.input_area)).getText().toString());
        assertTrue(pager.isShown());
    }
}
