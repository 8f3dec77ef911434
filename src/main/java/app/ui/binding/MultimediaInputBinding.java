/*
 * Holds typed references to the multimedia input panel: a send ImageView and a RecyclerView list
 * under a LinearLayout root. ChatBottomBarBinding.bind calls this bind on its included panel, so a
 * missing view here aborts the whole bottom-bar binding. There is no inflate method, and bind
 * throws a NullPointerException naming the first absent id.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class MultimediaInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView sendButton;

  @NonNull
  public final RecyclerView multimediaInput;

  private MultimediaInputBinding(@NonNull LinearLayout rootView, @NonNull ImageView sendButton,
      @NonNull RecyclerView multimediaInput) {
    this.rootView = rootView;
    this.sendButton = sendButton;
    this.multimediaInput = multimediaInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MultimediaInputBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    missingId: {
      // The field is sendButton but its resource id is imp_chat_send_instant_msg_btn, so the error
      // message shows the resource name, not the field name.
      id = R.id.imp_chat_send_instant_msg_btn;
      ImageView sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.multimedia_input;
      // The view must be a RecyclerView or a subclass; another type fails on this assignment with
      // ClassCastException.
      RecyclerView multimediaInput = ViewBindings.findChildViewById(rootView, id);
      if (multimediaInput == null) {
        break missingId;
      }

      // Every field is non-null once control reaches here; the root must also be a LinearLayout or
      // this cast throws.
      return new MultimediaInputBinding((LinearLayout) rootView, sendButton, multimediaInput);
    }
    // id holds the failed lookup; if the send button is found but the list is not, the message
    // names multimedia_input.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
