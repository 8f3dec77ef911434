/*
 * Holds typed references to the incoming-call popup, whose LinearLayout root is also exposed as
 * container and holds two included sub-layouts. inflate builds the layout without attaching it,
 * adds it to the parent only on request, then hands it to bind. bind finds the bottom and content
 * sub-layouts and binds each through its own binding class, so a view missing deep inside either
 * one also surfaces here as a NullPointerException naming that id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class CallIncomingPopupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CallButtonsBinding bottomBinding;

  @NonNull
  public final CallerInfoBinding contentBinding;

  /**
   * The same object as rootView; bind passes the cast root for both arguments.
   */
  @NonNull
  public final LinearLayout container;

  private CallIncomingPopupBinding(@NonNull LinearLayout rootView,
      @NonNull CallButtonsBinding bottomBinding, @NonNull CallerInfoBinding contentBinding,
      @NonNull LinearLayout container) {
    this.rootView = rootView;
    this.bottomBinding = bottomBinding;
    this.contentBinding = contentBinding;
    this.container = container;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CallIncomingPopupBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.call_incoming_bottom;
      View bottomBindingView = ViewBindings.findChildViewById(rootView, id);
      if (bottomBindingView == null) {
        break missingId;
      }
      // Binding the bottom part before the content lookup means a view missing inside it throws
      // from CallButtonsBinding.bind before call_incoming_content is ever searched.
      CallButtonsBinding bottomBinding = CallButtonsBinding.bind(bottomBindingView);

      id = R.id.call_incoming_content;
      View contentBindingView = ViewBindings.findChildViewById(rootView, id);
      if (contentBindingView == null) {
        break missingId;
      }
      CallerInfoBinding contentBinding = CallerInfoBinding.bind(contentBindingView);

      // The cast throws ClassCastException if the inflated root is not a LinearLayout, which is a
      // different failure from the missing-view message below.
      return new CallIncomingPopupBinding((LinearLayout) rootView, bottomBinding, contentBinding,
          (LinearLayout) rootView);
    }
    // Reached only through a break, with id left at the lookup that failed; for example, if the
    // bottom part is found but the content is not, the message names call_incoming_content.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static CallIncomingPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false lets the inflater build the root's layout
    // params from the parent without adding it; addView then attaches it only when asked, so
    // parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.call_incoming_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
