// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** A text message: plain text and its formatted (rich) form. */
public class InstantMessage extends ConversationMessage {
    private final String plainTextContent;
    private final String richTextContent;
    private final MentionInfoVector mentions;
    private final QuoteInfoVector quotes;

    InstantMessage(InstantMessageParticipant participant, long utcTimeStamp, String plainTextContent, String richTextContent,
                   MentionInfoVector mentions, QuoteInfoVector quotes) {
        this(ConversationMessageType.InstantMessage, participant, utcTimeStamp, plainTextContent, richTextContent, mentions, quotes);
    }

    InstantMessage(ConversationMessageType type, InstantMessageParticipant participant, long utcTimeStamp, String plainTextContent,
                   String richTextContent, MentionInfoVector mentions, QuoteInfoVector quotes) {
        super(type, participant, utcTimeStamp);
        this.plainTextContent = plainTextContent;
        this.richTextContent = richTextContent;
        this.mentions = mentions == null ? new MentionInfoVector() : mentions;
        this.quotes = quotes == null ? new QuoteInfoVector() : quotes;
    }

    @Override
    public void AcceptVisitor(ConversationMessageVisitor visitor) {
        visitor.visit(this);
    }

    public String getPlainTextContent() {
        return plainTextContent;
    }

    public String getRichTextContent() {
        return richTextContent;
    }

    MentionInfoVector getMentions() {
        return mentions;
    }

    QuoteInfoVector getQuotes() {
        return quotes;
    }
}
