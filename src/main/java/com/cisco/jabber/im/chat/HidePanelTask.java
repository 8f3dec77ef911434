/*
 * Runs after the keyboard hides; while the fragment is attached, it clears keyboardOpen, brings
 * back an action panel the layout hides, and turns the bottom-bar divider off.
 */
package com.cisco.jabber.im.chat;

class HidePanelTask implements Runnable {

  final KeyboardVisibilityListener listener;

  HidePanelTask(KeyboardVisibilityListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    if (listener.fragment.isAdded()) {
      listener.fragment.keyboardOpen = false;
      if (listener.fragment.actionPanel != null
          && listener.shouldHidePanel) {
        listener.fragment.actionPanel.slideInAndShow();
      }
      listener.fragment.bottomBar.updateDivider(false);
    }
  }
}
