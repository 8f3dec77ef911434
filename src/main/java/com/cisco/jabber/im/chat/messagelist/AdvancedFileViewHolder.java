/*
 * Base row for file messages. The constructor finds every part of the row once, and the protected
 * getters expose the layouts to the incoming and outgoing subclasses. bind runs the base bind,
 * then the subclass's applyAlignment, then bindFile, so alignment is in place before the content
 * is set. Only the first file of a message is shown and acted on: bindFile fills the row with it,
 * a tap accepts or opens it through FileActionUtil, and a long press opens the file action dialog.
 */
package com.cisco.jabber.im.chat.messagelist;

import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.htmlchat.FileActionUtil;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.im.chat.filetransfer.FileTransferInfo;
import com.cisco.jabber.im.chat.views.ContentThumbnailView;
import com.cisco.jabber.service.im.data.AdvancedFileMsg;
import com.cisco.jabber.utils.ChatDateFormatter;
import com.cisco.jabber.utils.ChatUtils;

import java.util.List;

import app.compat.ActivityFinder;
import kotlin.Triple;

/**
 * Row of a file message (AdvancedFileMsg): a header with the sender and the time, the bubble with
 * the file's thumbnail and text, the file's name and size, a status line with the transfer's
 * progress, and a footer with the flag. Incoming and outgoing rows align these parts in
 * applyAlignment.
 */
public abstract class AdvancedFileViewHolder extends BaseMessageViewHolder<AdvancedFileMsg> {

    private final View avatarView;
    private final LinearLayout headerLayout;
    private final TextView nameText;
    private final TextView timeText;
    private final LinearLayout bubbleView;
    private final LinearLayout contentView;
    private final ContentThumbnailView thumbnailView;
    private final TextView messageText;
    private final LinearLayout fileInfoLayout;
    private final TextView fileNameText;
    private final TextView fileSizeText;
    private final LinearLayout statusLayout;
    private final ImageView statusIconView;
    private final ProgressBar progressView;
    private final LinearLayout footerLayout;
    /**
     * Not final and may stay null: subclasses set it through setFlagView, and bindFile skips the
     * flag when none was set.
     */
    private View flagView;

    public AdvancedFileViewHolder(ViewGroup parent, int resId) {
        super(parent, resId);
        avatarView = findViewById(R.id.contactPicture);
        headerLayout = findViewById(R.id.message_header);
        nameText = findViewById(R.id.plain_msg_user_name);
        timeText = findViewById(R.id.message_time);
        bubbleView = findViewById(R.id.message_bubble);
        contentView = findViewById(R.id.file_content);
        thumbnailView = findViewById(R.id.file_thumbnail);
        messageText = findViewById(R.id.file_message_text);
        fileInfoLayout = findViewById(R.id.file_info);
        fileNameText = findViewById(R.id.file_info_name);
        fileSizeText = findViewById(R.id.file_info_size);
        statusLayout = findViewById(R.id.status_layout);
        statusIconView = findViewById(R.id.status_icon);
        progressView = findViewById(R.id.file_progress);
        footerLayout = findViewById(R.id.footer);
    }

    /**
     * The getters below let subclasses align parts of the row or attach listeners to them without
     * reaching the private fields.
     */
    protected View getAvatarView() {
        return avatarView;
    }

    protected LinearLayout getHeaderLayout() {
        return headerLayout;
    }

    protected LinearLayout getBubbleView() {
        return bubbleView;
    }

    protected LinearLayout getContentView() {
        return contentView;
    }

    protected LinearLayout getFileInfoLayout() {
        return fileInfoLayout;
    }

    protected LinearLayout getStatusLayout() {
        return statusLayout;
    }

    protected ImageView getStatusIconView() {
        return statusIconView;
    }

    protected LinearLayout getFooterLayout() {
        return footerLayout;
    }

    /**
     * The view that shows whether the message is flagged; incoming and outgoing rows have their own.
     */
    protected void setFlagView(View flagView) {
        this.flagView = flagView;
    }

    @Override
    protected View getAccessoryView() {
        return timeText;
    }

    /**
     * Lines the parts of the row up for its direction.
     */
    protected abstract void applyAlignment();

    @Override
    public void bind(AdvancedFileMsg message) {
        super.bind(message);
        applyAlignment();
        bindFile(message);
    }

    /**
     * Shows the message's sender, time, file and transfer state.
     */
    protected void bindFile(AdvancedFileMsg msg) {
        nameText.setText(msg.getSenderName());
        // The timestamp is divided by 1000 before formatting; 5000 becomes 5.
        timeText.setText(ChatDateFormatter.formatDateAndTime(itemView.getContext(), msg.getUtcTimestamp() / 1000));

        List<FileTransferInfo> files = msg.getFiles();
        // A message with no files yields a null name, an empty size text and a null thumbnail
        // label.
        FileTransferInfo file = files.isEmpty() ? null : files.get(0);
        String fileName = file != null ? file.getFileName() : null;
        fileNameText.setText(fileName);
        // Each view is set to visible or gone on every bind, because a recycled row still carries
        // the previous message's state.
        fileNameText.setVisibility(TextUtils.isEmpty(fileName) ? View.GONE : View.VISIBLE);
        // Size text is "" without a file, the message's transfer display text once the transfer
        // failed, and otherwise the formatted file size.
        fileSizeText.setText(file == null ? "" : msg.isTransferFailed() ? msg.getTransferDisplayText(itemView.getContext())
                : ChatUtils.formatFileSize(file.getFileSize()));
        thumbnailView.setLabel(fileName);

        Spannable text = msg.buildSpannedText();
        messageText.setText(text);
        messageText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

        progressView.setVisibility(msg.isInProgress() ? View.VISIBLE : View.GONE);
        if (flagView != null) {
            flagView.setVisibility(msg.isFlagged() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A tap on a file that waits to be fetched accepts (downloads) it; a tap on any other file
     * opens it, as the chat's file buttons do.
     */
    @Override
    public void onClick(View v) {
        // The base handling runs first; the file action follows only when the message has at least
        // one file.
        super.onClick(v);
        List<FileTransferInfo> files = message.getFiles();
        if (!files.isEmpty()) {
            FileTransferInfo file = files.get(0);
            // Both waiting states count as not yet fetched and send FILE_ACCEPT_CLICK; every other
            // state sends FILE_PREVIEW_CLICK.
            boolean waiting = file.getState() == AdvancedFileState.WaitForAcceptance
                    || file.getState() == AdvancedFileState.WaitToDownload;
            // The conversation is looked up again by the message's URI on each tap, and the Triple
            // carries action, file id and message id in that order.
            FileActionUtil.INSTANCE.handleFileClick(ActivityFinder.findActivity(v.getContext()),
                    JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().findActiveConversation(message.getConversationUri()),
                    new Triple<>(waiting ? "FILE_ACCEPT_CLICK" : "FILE_PREVIEW_CLICK", file.getId(), message.getMessageId()));
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so no click follows it.
        FileActionUtil.INSTANCE.showFileActionDialog(v.getContext(), message);
        return true;
    }
}
