/*
 * Renders an instant-message row as either a text bubble or an animated emoticon image. `bind`
 * runs the base binding, then `bindMessage`, which sets the flag icon and then calls `bindText`
 * and `bindEmoticon`. Both of those branch on `hasEmoticons`, so exactly one of the text view and
 * the emoticon view is visible. The text bubble's maximum width is recomputed from the parent's
 * current width on each text bind. Taps and long presses on both views come back to this holder: a
 * failed message opens the action menu on a tap, any other message on a long press.
 */
package com.cisco.jabber.im.chat.messagelist;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import com.cisco.im.intune.R;

import com.cisco.jabber.im.chat.SpanLinkMovementMethod;
import com.cisco.jabber.service.im.data.InstantParticipantMsg;
import com.cisco.jabber.service.im.data.InstantTextMsg;
import app.compat.DensityUtils;
import app.compat.ViewUtils;
import app.startup.BaseFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;


class BaseInstantMessageViewHolder extends BaseMessageViewHolder<InstantTextMsg> {
	protected TextView timeText;
	/**
	 * Kept so that `updateMaxWidth` can read the list's current width at bind time.
	 */
	private ViewGroup parent;
	private TextView messageText;
	private ImageView emoticonView;

	private ImageView flagIcon;
	private BaseFragment fragment;
	BaseInstantMessageViewHolder(ViewGroup parent,
			int layout_msg_row,
			BaseFragment fragment) {
		super(parent, layout_msg_row);
		this.parent = parent;
		this.fragment = fragment;
		messageText = findViewById(R.id.message);
		emoticonView = findViewById(com.cisco.im.intune.R.id.animate_emotion);
		timeText = findViewById(com.cisco.im.intune.R.id.message_time);
		flagIcon = findViewById(com.cisco.im.intune.R.id.message_flag);

		// Both views report to this holder, so `onClick` and `onLongClick` below decide what a
		// press does.
		messageText.setOnClickListener(this);
		messageText.setOnLongClickListener(this);
		emoticonView.setOnClickListener(this);
		emoticonView.setOnLongClickListener(this);
	}

	private void updateMaxWidth(InstantTextMsg message) {
		Context context = messageText.getContext();
		Resources resources = context.getResources();
		int final_max = resources.getDimensionPixelSize(com.cisco.im.intune.R.dimen.thumbnail_width_max);
		// The width cap is the parent width minus both bubble end margins. For example, a 1080px
		// parent with 100px and 60px margins gives 920px.
		int default_max = (parent.getWidth() - resources.getDimensionPixelSize(com.cisco.im.intune.R.dimen.p2p_bubble_margin_end) -
				resources.getDimensionPixelSize(com.cisco.im.intune.R.dimen.group_bubble_margin_end));

		// leave room for the flag icon
		if (message.isFlagged()) {
			// Continuing the example, a flagged message at 3x density loses another 60px, leaving
			// 860px.
			default_max -= DensityUtils.dpToPx(itemView.getContext(), 20f);
		}

		// The smaller cap wins, so with a 700px thumbnail maximum the bubble is limited to 700px.
		final_max = Math.min(final_max, default_max);
		messageText.setMaxWidth(final_max);
	}

	private void showActionMenu() {
		ChatMessageActionUtils.showActionMenu(itemView.getContext(), (InstantParticipantMsg)message);
	}

	@Override
	protected View getAccessoryView() {
		// A missing or hidden message reports no accessory view; otherwise the timestamp text is
		// the accessory.
		return message == null || message.isHidden() ? null : timeText;
	}

	@Override public void bind(InstantTextMsg msg) {
		super.bind(msg);
		bindMessage(msg, fragment);
	}

	@Override
	public void onClick(@NonNull View source) {
		// If a link span on the text already handled this tap, the tag is consumed and nothing
		// else runs, so a link tap does not also count as a bubble tap.
		if (source.getId() == R.id.message && ViewUtils.consumeSpanClickedTag(source)) {
			return;
		} else if ((message.isFailed() && (source.getId() == R.id.message || source.getId() == com.cisco.im.intune.R.id.failed_hint || source.getId() == com.cisco.im.intune.R.id.animate_emotion))) {
			showActionMenu();
		} else {
			super.onClick(source);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Only messages that have not failed get the menu on a long press; returning true consumes
		// the press, while false leaves it to other handlers.
		if ((v == messageText || v == emoticonView) && !message.isFailed()) {
			showActionMenu();
			return true;
		}
		return false;
	}

	private void bindEmoticon(InstantTextMsg message, BaseFragment fragment) {
		if (message.hasEmoticons()) {
			emoticonView.setVisibility(View.VISIBLE);
			// The Glide request is tied to the fragment's lifecycle, and with the disk cache off
			// the image is loaded from its resource each time.
			Glide.with(fragment).asDrawable().load(message.getEmoticons().getImageResource())
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.into(emoticonView);

			emoticonView.setContentDescription(message.getEmoticons().getLabel(emoticonView.getContext()));
		} else {
			emoticonView.setVisibility(View.GONE);
		}
	}

	private void bindText(InstantTextMsg message) {
		if (message.hasEmoticons()) {
			messageText.setVisibility(View.GONE);
		} else {
			messageText.setVisibility(View.VISIBLE);
			// The movement method makes link spans in the spanned text respond to taps.
			messageText.setMovementMethod(SpanLinkMovementMethod.getInstance());

			messageText.setText(message.getSpannedText());
			// A highlight colour of 0 is fully transparent, so tapped spans show no highlight.
			messageText.setHighlightColor(0);
			updateMaxWidth(message);
		}
	}

	void bindMessage(InstantTextMsg message, BaseFragment fragment) {
		// The flag icon's visibility follows `isFlagged`, the same flag that `updateMaxWidth` uses
		// to reserve room.
		ViewUtils.setVisibleOrGone(flagIcon, message.isFlagged());
		bindText(message);
		bindEmoticon(message, fragment);
	}
}
