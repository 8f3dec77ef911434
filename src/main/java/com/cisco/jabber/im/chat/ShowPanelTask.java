/*
 * Runs after the keyboard opens; while the fragment is attached, it sets keyboardOpen, closes the
 * emoticon panel, scrolls to the bottom, hides an action panel the layout hides, and shows the
 * divider.
 */
package com.cisco.jabber.im.chat;

class ShowPanelTask implements Runnable {

  final KeyboardVisibilityListener listener;

  ShowPanelTask(KeyboardVisibilityListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    if (listener.fragment.isAdded()) {
      listener.fragment.keyboardOpen = true;
      listener.fragment.hideEmoticonPanel();
      listener.fragment.scrollToBottom(false);
      if (listener.fragment.actionPanel != null
          && listener.shouldHidePanel) {
        listener.fragment.actionPanel.slideOutAndHide();
      }
      listener.fragment.bottomBar.updateDivider(true);
    }
  }
}
