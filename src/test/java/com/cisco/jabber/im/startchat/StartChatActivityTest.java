/*
 * Drives two ways of starting a conversation from a bare host activity: a federated chat with a
 * typed address, and one broadcast to two contacts. The static helpers are shared with other
 * tests. nextStarted skips started intents until one targets the wanted screen, and open builds
 * that screen from it. find walks a view tree for a type, and done taps the Done button. open and
 * done idle the chat world around their step, so screens are read only after their posted work has
 * run.
 */
package com.cisco.jabber.im.startchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.im.chat.ChatWorld;
import com.cisco.jabber.im.startchat.broadcast_message.BroadcastMessageActivity;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.SparkFeature;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.widget.DoneMenuView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** D1 by e-mail address and D4 a broadcast to two contacts, from their start screens. */
@RunWith(RobolectricTestRunner.class)
public class StartChatActivityTest {
    private static final String BOB = "bob@example.test";
    private static final String CAROL = "carol@example.test";

    /**
     * An empty host activity, used only as the context the start-chat calls launch from.
     */
    private FragmentActivity contacts;

    @Before
    public void setUp() {
        ChatWorld.reset();
        ChatWorld.signIn();
        ChatWorld.addUser(BOB, "Bob");
        ChatWorld.addUser(CAROL, "Carol");
        contacts = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Drains the application's queue of started intents, discarding those for other screens. It
     * returns the first intent that names the given class, or null when the queue runs out.
     * Discarded intents are gone, so screens must be asked for in the order they were started. For
     * example, with [Start, Chat] queued, nextStarted(Chat) drops Start, and a later
     * nextStarted(Start) returns null.
     */
    public static Intent nextStarted(Class<?> screen) {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !screen.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    public static <T extends Activity> T open(Class<T> screen) {
        Intent intent = nextStarted(screen);
        // Fails with the screen's simple name when no matching intent was found, rather than with
        // a null pointer later.
        assertNotNull(screen.getSimpleName() + " not started", intent);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ChatWorld.idle();
        return activity;
    }

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of
     * the type. Children are visited in index order, and null is returned when nothing matches.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void done(Activity activity) {
        ChatWorld.idle();
        // The Done button is found by its view class, starting from the decor view, so views
        // outside the content layout are searched too.
        View done = find(activity.getWindow().getDecorView(), DoneMenuView.class);
        assertNotNull("no Done button", done);
        done.findViewById(R.id.done_text).performClick();
        ChatWorld.idle();
    }

    @Test
    public void chatByEmailAddressOpensFederatedChat() {
        // Federation is switched on first, because the test relies on the create_xmpp_chat entry
        // being usable.
        SystemServerSide.enableSparkFeature(SparkFeature.XmppFederation);
        ChatUtils.startChatActivity(contacts, null);
        StartChatActivity start = open(StartChatActivity.class);

        start.findViewById(R.id.create_xmpp_chat).performClick();
        StartXmppChatActivity byEmail = open(StartXmppChatActivity.class);
        ((EditText) byEmail.findViewById(R.id.start_xmpp_chat_edit_text)).setText("dave@elsewhere.test");
        done(byEmail);

        // The Done tap must start the chat itself, addressed to the typed URI unchanged.
        Intent chat = nextStarted(ChatActivity.class);
        assertNotNull(chat);
        assertEquals("dave@elsewhere.test", chat.getStringExtra("TO_CHAT_URI"));
    }

    @Test
    public void broadcastReachesBothContactsOnce() {
        // Both contacts are looked up by the URIs added in setUp and passed in that order. The To
        // line below shows them joined by a comma and a space in the same order.
        ChatUtils.startBroadcastMessage(contacts, Arrays.asList(SFHelper.getContactService().FindOrCreateContactByUri(BOB),
                SFHelper.getContactService().FindOrCreateContactByUri(CAROL)));
        BroadcastMessageActivity broadcast = open(BroadcastMessageActivity.class);
        assertEquals("Bob, Carol", ((TextView) broadcast.findViewById(R.id.broadcast_message_to)).getText().toString());

        ((EditText) broadcast.findViewById(R.id.broadcast_message_text)).setText("Fire drill at 3");
        broadcast.findViewById(R.id.broadcast_message_send).performClick();
        ChatWorld.idle();

        // Each list holding the text once shows every contact got the message exactly once.
        assertEquals(Arrays.asList("Fire drill at 3"), ImServerSide.sentMessages(BOB));
        assertEquals(Arrays.asList("Fire drill at 3"), ImServerSide.sentMessages(CAROL));
    }
}
