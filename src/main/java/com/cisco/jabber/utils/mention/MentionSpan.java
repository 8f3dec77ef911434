/*
 * Colors and bolds the text of a mention and carries the contact id and display name, so message
 * code can read them back through ContactSpanInfo.
 */
package com.cisco.jabber.utils.mention;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

import com.cisco.im.intune.R;

import app.chat.ui.ContactSpanInfo;

/**
 * Marks a mention of one person. The URI that a message sends for the mention is the contact id.
 */
public class MentionSpan extends ForegroundColorSpan implements ContactSpanInfo {
    private final String contactId;
    private final String displayName;

    public MentionSpan(Context context, String contactId, String displayName) {
        // The link color is resolved once from the context's resources, so a later theme or
        // configuration change leaves existing spans in the old color.
        super(context.getColor(R.color.link_color));
        this.contactId = contactId;
        this.displayName = displayName;
    }

    public String getContactId() {
        return contactId;
    }

    @Override
    public String getUri() {
        return contactId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setFakeBoldText(true);
    }
}
