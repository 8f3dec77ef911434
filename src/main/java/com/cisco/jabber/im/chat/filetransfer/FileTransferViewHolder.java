/*
 * Fills a file transfer row from its FileTransferChatMsg. The constructor finds the name, status,
 * progress and time views once, and bind sets all of them on every call, since a recycled row
 * still holds the previous message's values. getAccessoryView hands the time view to the base
 * class.
 */
package com.cisco.jabber.im.chat.filetransfer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.messagelist.BaseMessageViewHolder;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.im.data.FileTransferChatMsg;
import com.cisco.jabber.utils.ChatDateFormatter;

import app.startup.BaseFragment;

/**
 * Row of a peer-to-peer file transfer (FileTransferChatMsg), sent or received: the file's name,
 * the transfer's state and progress, and the time.
 */
public class FileTransferViewHolder extends BaseMessageViewHolder<FileTransferChatMsg> {

    private final TextView fileNameText;
    private final TextView statusText;
    private final ProgressBar progressView;
    private final TextView timeText;

    /**
     * The fragment and conversation of the list are part of the adapter's call; the row needs only
     * its message.
     */
    public FileTransferViewHolder(BaseFragment fragment, ViewGroup parent, int resId, IMConversation conversation) {
        super(parent, resId);
        fileNameText = findViewById(R.id.filetransfer_file_name);
        statusText = findViewById(R.id.filetransfer_status);
        progressView = findViewById(R.id.filetransfer_progress);
        timeText = findViewById(R.id.message_time);
    }

    @Override
    protected View getAccessoryView() {
        return timeText;
    }

    @Override
    public void bind(FileTransferChatMsg message) {
        super.bind(message);
        fileNameText.setText(message.getFileName());
        statusText.setText(message.getDisplayText(itemView.getContext()));
        boolean inProgress = message.isInProgress();
        // The bar is hidden when idle, and its progress is set only while the transfer runs.
        progressView.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        if (inProgress) {
            progressView.setProgress(message.getProgress());
        }
        // The timestamp is divided by 1000 before formatting; 90000 becomes 90.
        timeText.setText(ChatDateFormatter.formatDateAndTime(itemView.getContext(), message.getUtcTimestamp() / 1000));
    }
}
