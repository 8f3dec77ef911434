/*
 * Opens a tapped persistent chat room: a bundle carrying the room URI and the persistent group
 * chat type goes into a launcher bound to the view's activity, then PersistentChatManager joins
 * it.
 */
package app.chatroom;

import android.os.Bundle;
import android.view.View;

import app.compat.ActivityFinder;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.service.im.GroupChatLauncher;

public class GroupChatOpener {
    public void openGroupChat(String chatUri, View touchedView) {
        // A null URI does nothing.
        if (chatUri != null) {
            Bundle bundle = new Bundle();
            bundle.putString("TO_CHAT_URI", chatUri);
            bundle.putString("CHAT_TYPE", IMConversationType.PERSISTENT_GROUP_CHAT.toString());
            GroupChatLauncher launcher = new GroupChatLauncher(ActivityFinder.findActivity(touchedView), null, bundle);
            PersistentChatManager.getInstance().openChat(launcher, chatUri, true);
        }
    }
}
