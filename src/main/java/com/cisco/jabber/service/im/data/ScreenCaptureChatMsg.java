/*
 * A chat entry for a screen capture, backed by an AdvancedFileMessage. Its display text names the
 * sender, and its type switches to the outgoing variant when the sender contact is hidden. Updates
 * copy the file name and caption from another screen-capture entry, and the bound text view is
 * held only weakly.
 */
package com.cisco.jabber.service.im.data;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileMessage;
import com.cisco.jabber.utils.JabberUtils;

import java.lang.ref.WeakReference;

@Deprecated
public class ScreenCaptureChatMsg extends InstantParticipantMsg<AdvancedFileMessage> {

    /**
     * Image size limits are read once from application resources when the class loads; all three
     * minimum sizes use the same dimension.
     */
    private static int imageMaxSize = JabberApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.bubbe_image_maxsize);
    private static int imageMinSize = JabberApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.bubbe_image_minsize);


    private static int thumbnailMinSize = JabberApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.bubbe_image_minsize);
    private static int previewMinSize =   JabberApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.bubbe_image_minsize);
    /**
     * Passes null to the superclass instead of a backing message.
     */
    protected ScreenCaptureChatMsg() {
        super(null);
    }

    @Override
    public String getDisplayText(Context context) {
        return context.getString(R.string.filetransfer_receive_screencapture, JabberUtils.truncateForDisplay(getSenderName()));
    }

    private String fileName;
    private SpannableStringBuilder captionText;

    @Override
    public MessageTypes getType() {
        // When ContactUtils reports the sender contact as hidden, the outgoing variant is
        // returned.
        if (ContactUtils.isHidden(getSenderContact())) {
            return MessageTypes.OUTGOING_SCREEN_CAPTURE_MESSAGE;
        }
        return MessageTypes.SCREEN_CAPTURE_MESSAGE;
    }

    @Override
    public void updateFrom(IChatMsg msg) {
        super.updateFrom(msg);
         // Only another ScreenCaptureChatMsg supplies the file name and caption, and the caption
         // reference is shared, not copied.
         if (msg instanceof  ScreenCaptureChatMsg) {
             ScreenCaptureChatMsg m = (ScreenCaptureChatMsg)msg;
             fileName = m.fileName;
             captionText = m.captionText;
         }

    }

    public SpannableStringBuilder getCaptionText() {
        return captionText;
    }

    private WeakReference<TextView> textViewRef;

    public void setTextView(TextView view) {
        // A weak reference lets the view be collected while this message is still alive.
        this.textViewRef = new WeakReference<TextView>(view);
    }

}
