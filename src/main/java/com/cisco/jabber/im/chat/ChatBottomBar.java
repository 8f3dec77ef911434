/*
 * Keeps the chat composer's send button and divider line in step with its contents. Sending is
 * allowed when the trimmed text is non-empty, or when the text is blank but the file preview
 * controller holds files. A TextWatcher on the input box calls refreshSendState on every text
 * change. The child views are looked up in onFinishInflate, so the bar must be inflated from XML
 * before any other method runs.
 */
package com.cisco.jabber.im.chat;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import app.compat.ViewUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.filetransfer.TeamsFilePreviewListController;

public class ChatBottomBar extends LinearLayout {
    private ImageView sendButton;
    private View dividerView;
    private ChatInputBox inputBox;
    /**
     * The last value passed to updateDivider; refreshSendState passes it back so a text change
     * keeps the caller's choice.
     */
    private boolean hasInput = false;
    private TeamsFilePreviewListController filePreviewController;

    public ChatBottomBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshSendState();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private boolean isSendAllowed() {
        if (isInputEmpty()) {
            return filePreviewController != null && filePreviewController.hasFiles();
        }
        return true;
    }

    private boolean isInputEmpty() {
        String strInput = inputBox.getText().toString().trim();
        return TextUtils.isEmpty(strInput);
    }

    public void updateDivider(boolean hasInput) {
        // The lighter divider color is used only when hasInput is false and nothing can be sent.
        // For example, blank text with one attached file still gets the highlight color.
        if (!hasInput && !isSendAllowed()) {
            dividerView.setBackgroundResource(R.color.linear_divider_color);
        } else {
            dividerView.setBackgroundResource(R.color.chat_bottom_line_color);
        }
        this.hasInput = hasInput;
    }

    public void refreshSendState() {
        this.sendButton.setEnabled(isSendAllowed());
        updateDivider(hasInput);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // requireViewByIdOrThrow throws if the layout lacks any of these ids.
        this.sendButton = (ImageView) ViewUtils.requireViewByIdOrThrow(this, R.id.imp_chat_send_instant_msg_btn);
        this.inputBox = (ChatInputBox) ViewUtils.requireViewByIdOrThrow(this, R.id.input_area);
        this.dividerView = ViewUtils.requireViewByIdOrThrow(this, R.id.chat_bottom_divider_bar);

        this.inputBox.addTextChangedListener(textWatcher);
    }

    public void setTeamsFilePreviewListController(@Nullable TeamsFilePreviewListController controller) {
        this.filePreviewController = controller;
    }
}
