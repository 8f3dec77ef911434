package com.cisco.jabber.im.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.InstantMessageManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import java.util.function.BooleanSupplier;

/** Test setup for the chat tests: a managed user signed in through the app's own sign-in steps. */
public final class ChatWorld {
    public static final String ME = "alice@example.test";

    private ChatWorld() {
    }

    public static void signIn() {
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        SystemServerSide.setServerAddress("localhost");
        SystemServerSide.setLoginAuthenticatorId(1000L);
        SystemServerSide.addAccount(ME, "secret");
        LifeCycleManager lifeCycle = JcfServiceManager.getInstance().getLifeCycleManager();
        com.cisco.jabber.jcf.servicefactory.SFHelper.getSystemService().setUserProfileEmailAddress(ME);
        byte[] password = "secret".getBytes();
        com.cisco.jabber.jcf.servicefactory.SFHelper.SecureUpdateCredentials(ME, password, password.length, 1000L, false, false);
        lifeCycle.startLifeCycle(false);
        waitFor(lifeCycle::isSignedIn);
        ContactServerSide.setClientUser(ME, "Alice");
        idle();
    }

    public static InstantMessageManager im() {
        return JcfServiceManager.getInstance().getImServiceManager().getImServiceDelegate();
    }

    public static void addUser(String uri, String name) {
        ContactServerSide.addDirectoryEntry(new ContactServerSide.DirectoryEntry(uri, name));
    }

    public static void reset() {
        // The chat and room managers outlive a test in this JVM; drop their state as a sign-out does.
        im().onPrimaryServiceSignedOut();
        im().onPrimaryServiceSignedIn();
        app.chatroom.PersistentChatManager.getInstance().onPrimaryServiceSignedOut();
        com.cisco.jabber.im.teams.mode.ConversationListManager.getInstance().onPrimaryServiceSignedOut();
        ImServerSide.reset();
        SystemServerSide.reset();
        ContactServerSide.reset();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at a list's position, once the list is laid out on a screen of 1000 x 2000. */
    public static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static void waitFor(BooleanSupplier condition) {
        long wallEnd = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > wallEnd) {
                throw new AssertionError("condition not reached in time");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        idle();
    }
}
