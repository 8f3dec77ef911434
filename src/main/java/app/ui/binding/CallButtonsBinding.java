/*
 * Holds typed references to the views of a two-button layout whose root is a LinearLayout. The
 * static bind method looks up each required child by resource id in a fixed order. It either
 * builds the holder or throws, naming the first id it could not find. Every field is final, so the
 * references stay tied to the one view tree passed to bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.legacy.widget.Space;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class CallButtonsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Space incomingGap;

  @NonNull
  public final Button leftButton;

  @NonNull
  public final LinearLayout leftButtonContainer;

  @NonNull
  public final TextView leftButtonText;

  @NonNull
  public final Button rightButton;

  @NonNull
  public final LinearLayout rightButtonContainer;

  @NonNull
  public final TextView rightButtonText;

  /**
   * Private so an instance can only come from bind, which first makes sure every argument was
   * found.
   */
  private CallButtonsBinding(@NonNull LinearLayout rootView, @NonNull Space incomingGap,
      @NonNull Button leftButton, @NonNull LinearLayout leftButtonContainer,
      @NonNull TextView leftButtonText, @NonNull Button rightButton,
      @NonNull LinearLayout rightButtonContainer, @NonNull TextView rightButtonText) {
    this.rootView = rootView;
    this.incomingGap = incomingGap;
    this.leftButton = leftButton;
    this.leftButtonContainer = leftButtonContainer;
    this.leftButtonText = leftButtonText;
    this.rightButton = rightButton;
    this.rightButtonContainer = rightButtonContainer;
    this.rightButtonText = rightButtonText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Looks up seven ids under rootView; rootView itself must be a LinearLayout, because it is cast
   * once all lookups succeed.
   */
  @NonNull
  public static CallButtonsBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out so its resource name can be reported.
    int id;
    missingId: {
      id = R.id.call_incoming_gap;
      Space incomingGap = ViewBindings.findChildViewById(rootView, id);
      if (incomingGap == null) {
        break missingId;
      }

      id = R.id.left_button;
      Button leftButton = ViewBindings.findChildViewById(rootView, id);
      if (leftButton == null) {
        break missingId;
      }

      id = R.id.left_button_container;
      LinearLayout leftButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (leftButtonContainer == null) {
        break missingId;
      }

      id = R.id.left_button_text;
      TextView leftButtonText = ViewBindings.findChildViewById(rootView, id);
      if (leftButtonText == null) {
        break missingId;
      }

      id = R.id.right_button;
      Button rightButton = ViewBindings.findChildViewById(rootView, id);
      if (rightButton == null) {
        break missingId;
      }

      id = R.id.right_button_container;
      LinearLayout rightButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (rightButtonContainer == null) {
        break missingId;
      }

      id = R.id.right_button_text;
      TextView rightButtonText = ViewBindings.findChildViewById(rootView, id);
      if (rightButtonText == null) {
        break missingId;
      }

      // The cast runs only after every lookup passes, so a root of another type fails here with a
      // ClassCastException rather than with the missing-view error below.
      return new CallButtonsBinding((LinearLayout) rootView, incomingGap, leftButton,
          leftButtonContainer, leftButtonText, rightButton, rightButtonContainer, rightButtonText);
    }
    // Reached only through a break, so id holds the id whose lookup returned null; for example, if
    // left_button is absent, the message names that id and the four later ids are never tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
