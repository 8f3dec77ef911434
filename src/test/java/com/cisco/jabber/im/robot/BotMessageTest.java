/*
 * Drives a bot's button from start to finish. A formatted message whose HTML holds a button
 * arrives from the bot, and the chat screen shows the button. Tapping it opens a detail screen for
 * a result, and the detail page's button is then pressed through its JavaScript bridge.
 * Robolectric does not deliver activity results on its own, so the detail screen's result is
 * handed back to the chat by hand. The test then checks that exactly the button's robot-message
 * reached the bot.
 */
package com.cisco.jabber.im.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.im.chat.ChatWorld;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;

import java.time.Duration;
import java.util.Collections;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** D11: a bot's message shows its button in the chat; tapping it sends the button's message to the bot. */
@RunWith(RobolectricTestRunner.class)
public class BotMessageTest {
    /**
     * The bot's address is both the sender of the incoming message and the conversation URI the
     * chat screen is opened with.
     */
    private static final String BOT = "lunch.bot@example.test";

    @Before
    public void setUp() {
        ChatWorld.reset();
        ChatWorld.signIn();
        ChatWorld.addUser(BOT, "Lunch Bot");
    }

    @Test
    public void botButtonSendsItsMessageToTheBot() {
        // The plain text and the HTML carry the same question. The HTML's button is marked
        // robot-type robot-button and carries the message "count me in". The chat must show it as
        // chat_bot_ok.
        ImServerSide.receiveFormattedMessage(null, BOT, "Lunch at noon? Join",
                "<p>Lunch at noon?</p><button robot-type=\"robot-button\" type=\"button\" robot-message=\"count me in\">Join</button>");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("TO_CHAT_URI", BOT);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ChatWorld.idle();
        RecyclerView list = chat.findViewById(R.id.chat_message_list);
        // Robolectric does no layout by itself, so the list is measured and laid out at 1080 by
        // 1920. Without this, findViewHolderForAdapterPosition(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View button = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chat_bot_ok);
        assertTrue(button.isShown());

        button.performClick();
        ChatWorld.idle();
        // The tap starts the detail screen for a result. Its intent is taken from the chat's
        // shadow and used to build that screen.
        ShadowActivity.IntentForResult card = shadowOf(chat).getNextStartedActivityForResult();
        BotMsgDetailActivity detail = Robolectric.buildActivity(BotMsgDetailActivity.class, card.intent).setup().get();
        // The card's page runs its script as a browser does: the button's robot-message goes to the app's bridge.
        WebView page = detail.findViewById(R.id.browser_plugin_webview);
        ShadowWebView shadowPage = shadowOf(page);
        // onPageFinished is called by hand because the shadow WebView loads nothing on its own.
        shadowPage.getWebViewClient().onPageFinished(page, null);
        // Jsoup reads robot-message from the HTML the detail screen actually loaded. The value
        // passed to processButton is therefore whatever the page carries.
        String robotMessage = Jsoup.parse(shadowPage.getLastLoadData().data)
                .selectFirst("button[robot-type=robot-button]").attr("robot-message");
        ((BotJSLoader) shadowPage.getJavascriptInterface("BotLoader")).processButton(robotMessage);
        // Idling for one second lets tasks posted with a delay of up to a second run before the
        // finishing check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(detail.isFinishing());
        // The detail's result code and intent are passed back to the chat by hand, then the world
        // idles so the chat can act on them.
        shadowOf(chat).receiveResult(card.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        ChatWorld.idle();

        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // A singleton list also fails if the message went out more than once.
        assertEquals(Collections.singletonList("count me in"), ImServerSide.sentMessages(BOT));
    }
}
