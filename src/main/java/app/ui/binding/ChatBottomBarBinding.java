/*
 * Holds typed references to the chat input bar, whose root is itself a ChatBottomBar and is
 * exposed again as bottomBar. bind checks the divider, the file-list stub, the input box, the
 * multimedia panel and the quote stub in that order. The panel is an included layout, so it is
 * handed to MultimediaInputBinding.bind, which checks its own children. Any absent id aborts with
 * a NullPointerException naming it; there is no inflate method, so the caller supplies an already
 * inflated bar.
 */
package app.ui.binding;

import android.view.View;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.ChatBottomBar;
import com.cisco.jabber.im.chat.ChatInputBox;

public final class ChatBottomBarBinding implements ViewBinding {
  @NonNull
  private final ChatBottomBar rootView;

  /**
   * The same object as rootView; bind takes it straight from the cast root instead of searching
   * for it.
   */
  @NonNull
  public final ChatBottomBar bottomBar;

  @NonNull
  public final View bottomDivider;

  /**
   * Holds the stub itself, not what it later inflates; a ViewStub replaces itself in the hierarchy
   * when inflated, so callers must not expect this field to point at the inflated content.
   */
  @NonNull
  public final ViewStub fileListStub;

  @NonNull
  public final ChatInputBox inputArea;

  @NonNull
  public final MultimediaInputBinding multimediaPanel;

  @NonNull
  public final ViewStub quoteMessageStub;

  private ChatBottomBarBinding(@NonNull ChatBottomBar rootView, @NonNull ChatBottomBar bottomBar,
      @NonNull View bottomDivider, @NonNull ViewStub fileListStub, @NonNull ChatInputBox inputArea,
      @NonNull MultimediaInputBinding multimediaPanel, @NonNull ViewStub quoteMessageStub) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.bottomDivider = bottomDivider;
    this.fileListStub = fileListStub;
    this.inputArea = inputArea;
    this.multimediaPanel = multimediaPanel;
    this.quoteMessageStub = quoteMessageStub;
  }

  @Override
  @NonNull
  public ChatBottomBar getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatBottomBarBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root of another type fails with ClassCastException
      // rather than with the missing-view message.
      ChatBottomBar bottomBar = (ChatBottomBar) rootView;

      id = R.id.chat_bottom_divider_bar;
      View bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      id = R.id.file_list_view_stub;
      ViewStub fileListStub = ViewBindings.findChildViewById(rootView, id);
      if (fileListStub == null) {
        break missingId;
      }

      id = R.id.input_area;
      ChatInputBox inputArea = ViewBindings.findChildViewById(rootView, id);
      if (inputArea == null) {
        break missingId;
      }

      id = R.id.multimedia_input_panel;
      View multimediaPanelView = ViewBindings.findChildViewById(rootView, id);
      if (multimediaPanelView == null) {
        break missingId;
      }
      // Binding the panel here means a missing send button or list inside it throws from
      // MultimediaInputBinding.bind before the quote stub is checked.
      MultimediaInputBinding multimediaPanel = MultimediaInputBinding.bind(multimediaPanelView);

      id = R.id.quote_message_view_stub;
      ViewStub quoteMessageStub = ViewBindings.findChildViewById(rootView, id);
      if (quoteMessageStub == null) {
        break missingId;
      }

      return new ChatBottomBarBinding((ChatBottomBar) rootView, bottomBar, bottomDivider,
          fileListStub, inputArea, multimediaPanel, quoteMessageStub);
    }
    // id holds whichever lookup broke out; for example, if everything up to the input box is found
    // but the panel is not, the message names multimedia_input_panel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
