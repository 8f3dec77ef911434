/*
 * Reacts to keyboard changes from the resizing chat layout by posting ShowPanelTask or
 * HidePanelTask, so the fragment is updated later from the message queue rather than inside the
 * callback.
 */
package com.cisco.jabber.im.chat;

import android.os.Handler;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.component.ResizeRelativeLayout;

/**
 * A listener that trigger the gone/visible status of action panel when keyboard shown/hidden.
 **/
class KeyboardVisibilityListener implements ResizeRelativeLayout.KeyboardChangeListener {

    final ChatFragment fragment;
    final ResizeRelativeLayout layout;
    boolean shouldHidePanel;

    KeyboardVisibilityListener(ChatFragment fragment, ResizeRelativeLayout layout) {
        this.fragment = fragment;
        this.layout = layout;
        // Read once from resources; when false, both tasks leave the action panel alone.
        shouldHidePanel = fragment.getResources().getBoolean(R.bool.chat_need_hide_action_panel);
    }

    @Override
    public void onKeyboardShown() {
        layout.post(new ShowPanelTask(this));
    }

    @Override
    public void onKeyboardHidden() {
        // The new Handler uses the calling thread's looper.
        new Handler().post(new HidePanelTask(this));
    }
}
