// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/**
 * A command sent as a message (meeting invite, accept, decline, ...). A view made from another
 * message's handle shares that message's handled flag.
 */
public class IMCommandMessage extends ConversationMessage {
    private final IMCommandMessage target;
    private final InstantMessageCommandCode commandCode;
    private final String commandContent;
    private boolean handled;

    IMCommandMessage(InstantMessageParticipant participant, long utcTimeStamp, InstantMessageCommandCode commandCode, String commandContent) {
        super(ConversationMessageType.IMCommandMessage, participant, utcTimeStamp);
        this.target = this;
        this.commandCode = commandCode;
        this.commandContent = commandContent;
    }

    public IMCommandMessage(long cPtr, boolean cMemoryOwn) {
        this(viewOf(cPtr));
    }

    private IMCommandMessage(IMCommandMessage original) {
        super(ConversationMessageType.IMCommandMessage, original.getParticipant(), original.getUtcTimeStamp());
        this.target = original;
        this.commandCode = original.commandCode;
        this.commandContent = original.commandContent;
    }

    private static IMCommandMessage viewOf(long cPtr) {
        ConversationMessage message = fromHandle(cPtr);
        if (!(message instanceof IMCommandMessage)) {
            throw new IllegalArgumentException("no command message under handle " + cPtr);
        }
        return ((IMCommandMessage) message).target;
    }

    @Override
    public void AcceptVisitor(ConversationMessageVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String getId() {
        return target == this ? super.getId() : target.getId();
    }

    public InstantMessageCommandCode getCommandCode() {
        return commandCode;
    }

    public String getCommandContent() {
        return commandContent;
    }

    public boolean getIsHandled() {
        return target.handled;
    }

    public void setIsHandled(boolean handled) {
        target.handled = handled;
    }
}
