/*
 * Forwards filter changes to AppEventBus: message changes post MessagesChangedEvent, unread count
 * changes post that plus FilterUnreadChangedEvent, and last-message changes are ignored.
 */
package app.chatroom;

import app.events.AppEventBus;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessageVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatFilterObserver;
import app.chatroom.MessagesChangedEvent;

public class PersistentChatFilterListener extends PersistentChatFilterObserver {
    @Override
    public void OnLastPlainTextMessageReceivedChanged() {
    }

    @Override
    public void OnMessagesChanged(ConversationMessageVector viewMessages, ConversationMessageVector newMessages) {
        // Both vectors are dropped; the event carries nothing, so listeners re-read messages
        // themselves, for example through PersistentChatManager.getMessages.
        AppEventBus.getDefault().post(new MessagesChangedEvent());
    }

    @Override
    public void OnUnreadMessagesCountChanged() {
        AppEventBus.getDefault().post(new MessagesChangedEvent());
        AppEventBus.getDefault().post(new FilterUnreadChangedEvent());
    }
}
