// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** A message that carries files (with optional text). */
public class AdvancedFileMessage extends ConversationMessage {
    private final AdvancedFileInfoVector fileList;
    private final String plainText;

    AdvancedFileMessage(InstantMessageParticipant participant, long utcTimeStamp, String plainText, AdvancedFileInfoVector fileList) {
        super(ConversationMessageType.AdvancedFileMessage, participant, utcTimeStamp);
        this.plainText = plainText;
        this.fileList = fileList;
    }

    @Override
    public void AcceptVisitor(ConversationMessageVisitor visitor) {
        visitor.visit(this);
    }

    public AdvancedFileInfoVector getFileList() {
        return fileList;
    }

    public String getPlainText() {
        return plainText;
    }
}
