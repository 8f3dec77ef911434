// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One message of a conversation. Each message has a handle (getCPtr) under which a second view of
 * the same message can be made, as IMCommandMessage(long, boolean) does.
 */
public class ConversationMessage {
    private static final Map<Long, WeakReference<ConversationMessage>> HANDLES = new HashMap<>();
    private static long nextHandle = 1;

    private final long handle;
    private final String id;
    private final long utcTimeStamp;
    private final InstantMessageParticipant participant;
    private final ConversationMessageType messageType;
    private boolean historical;
    private boolean requiresNotification;
    private boolean failed;
    private boolean flagged;
    private boolean inSending;

    ConversationMessage(ConversationMessageType messageType, InstantMessageParticipant participant, long utcTimeStamp) {
        this.messageType = messageType;
        this.participant = participant;
        this.utcTimeStamp = utcTimeStamp;
        this.id = UUID.randomUUID().toString();
        synchronized (HANDLES) {
            this.handle = nextHandle++;
            if (handle % 1024 == 0) {
                HANDLES.values().removeIf(ref -> ref.get() == null);
            }
            HANDLES.put(handle, new WeakReference<>(this));
        }
    }

    static ConversationMessage fromHandle(long handle) {
        synchronized (HANDLES) {
            WeakReference<ConversationMessage> ref = HANDLES.get(handle);
            return ref == null ? null : ref.get();
        }
    }

    public static long getCPtr(ConversationMessage message) {
        return message == null ? 0 : message.handle;
    }

    public String getInterfaceName() {
        return messageType.name();
    }

    public void AcceptVisitor(ConversationMessageVisitor visitor) {
    }

    public ConversationMessageType getMessageType() {
        return messageType;
    }

    public String getId() {
        return id;
    }

    public long getUtcTimeStamp() {
        return utcTimeStamp;
    }

    public InstantMessageParticipant getParticipant() {
        return participant;
    }

    public boolean getIsHistorical() {
        return historical;
    }

    void setHistorical(boolean historical) {
        this.historical = historical;
    }

    public boolean getRequiresNotification() {
        return requiresNotification;
    }

    void setRequiresNotification(boolean requiresNotification) {
        this.requiresNotification = requiresNotification;
    }

    public boolean getIsFailed() {
        return failed;
    }

    void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean getIsFlagged() {
        return flagged;
    }

    void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean getIsInSending() {
        return inSending;
    }

    void setInSending(boolean inSending) {
        this.inSending = inSending;
    }
}
