/*
 * Binds a sent screen-capture row. It shows the caption text with clickable link spans, gives the
 * text a content description from the message's full display text, and formats the send time. The
 * text view is handed to the message at the end of `bind`, after its text and description are set.
 */
package com.cisco.jabber.im.chat.messagelist;

import android.view.ViewGroup;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.SpanLinkMovementMethod;
import com.cisco.jabber.service.im.data.ScreenCaptureChatMsg;
import com.cisco.jabber.utils.ChatDateFormatter;

class OutgoingScreenCaptureViewHolder extends BaseMessageViewHolder<ScreenCaptureChatMsg> {
	private TextView messageText;
	private TextView timeText;

	OutgoingScreenCaptureViewHolder(ViewGroup parent, int layout_msg_row) {
		super(parent, layout_msg_row);

		messageText = findViewById(R.id.message_content);
		timeText = findViewById(R.id.message_time);
	}

	@Override
	public void bind(ScreenCaptureChatMsg message) {
		super.bind(message);

		messageText.setMovementMethod(SpanLinkMovementMethod.getInstance());

		messageText.setText(message.getCaptionText());

		// Screen readers hear the display text rather than the caption shown on screen.
		messageText.setContentDescription(message.getDisplayText(messageText.getContext()));

		// Milliseconds are divided by 1000 to get the seconds the formatter takes.
		timeText.setText(ChatDateFormatter.formatDateAndTime(timeText.getContext(), message.getUtcTimestamp() / 1000));

		// This runs after the text and description are set, so the message receives a fully bound
		// view.
		message.setTextView(messageText);
	}
}
