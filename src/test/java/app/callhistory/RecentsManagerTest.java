/*
 * Signs in with a phone account and clears the unread count first, so the later counts depend only
 * on the call made here. After each markAllRead and each server event, CallsWorld.idle runs before
 * requestAndReload, so pending work finishes before the count is read.
 */
package app.callhistory;

import static org.junit.Assert.assertEquals;

import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.telephony.call.CallsWorld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * H1: a call that rang unanswered shows as an unread missed call in recents, and "mark all read" clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentsManagerTest {

    @Test
    public void unansweredCallIsAnUnreadMissedCallUntilMarkedRead() {
        CallsWorld.signInWithPhone("1000");
        RecentsManager recents = JcfServiceManager.getInstance().getHistoryServiceManager().getRecentsManager();
        recents.requestAndReload();
        recents.markAllRead();
        CallsWorld.idle();
        recents.requestAndReload();
        assertEquals(0, recents.countUnread());

        // The call is never answered. The remote hang-up that follows has to leave exactly one
        // unread missed call.
        String id = TelephonyServerSide.incomingCall("2003", "Carol Far", false);
        CallsWorld.idle();
        TelephonyServerSide.remoteHangsUp(id);
        CallsWorld.idle();
        recents.requestAndReload();
        assertEquals(1, recents.countUnread());

        recents.markAllRead();
        CallsWorld.idle();
        recents.requestAndReload();
        assertEquals(0, recents.countUnread());
    }
}
