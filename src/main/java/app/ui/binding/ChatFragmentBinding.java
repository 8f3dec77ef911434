/*
 * Holds typed references to the chat screen, a ResizeRelativeLayout that is both the root and the
 * exposed container, with the chat window included under chat_panel. inflate builds the layout
 * detached, adds it to the parent only on request, then calls bind, which leaves the window's own
 * checks to ChatWindowBinding.bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.component.ResizeRelativeLayout;

public final class ChatFragmentBinding implements ViewBinding {
  @NonNull
  private final ResizeRelativeLayout rootView;

  @NonNull
  public final ChatWindowBinding chatPanel;

  @NonNull
  public final ResizeRelativeLayout container;

  private ChatFragmentBinding(@NonNull ResizeRelativeLayout rootView,
      @NonNull ChatWindowBinding chatPanel, @NonNull ResizeRelativeLayout container) {
    this.rootView = rootView;
    this.chatPanel = chatPanel;
    this.container = container;
  }

  @Override
  @NonNull
  public ResizeRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatFragmentBinding bind(@NonNull View rootView) {
    // With a single required lookup the check is written inline instead of through a labeled
    // block, but it fails with the same message format as the other bindings.
    View chatPanelView = ViewBindings.findChildViewById(rootView, R.id.chat_panel);
    if (chatPanelView == null) {
      String missingId = rootView.getResources().getResourceName(R.id.chat_panel);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // Any view missing inside the chat window throws from ChatWindowBinding.bind, before the root
    // is cast.
    ChatWindowBinding chatPanel = ChatWindowBinding.bind(chatPanelView);

    // container and the root are one object, so both fields refer to the same
    // ResizeRelativeLayout.
    ResizeRelativeLayout container = (ResizeRelativeLayout) rootView;

    return new ChatFragmentBinding((ResizeRelativeLayout) rootView, chatPanel, container);
  }

  @NonNull
  public static ChatFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is always false here so that addView below is the only place the root joins
    // the parent; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.chat_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
