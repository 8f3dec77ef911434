/*
 * Gives typed access to the welcome_screen_page_third layout, a FrameLayout root with backward and
 * forward ImageViews. The one-argument inflate calls the three-argument one with no parent and no
 * attachment. That form inflates detached, attaches on request, and calls bind, which finds both
 * images by id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class WelcomePageThirdBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView pageThirdBackward;

  @NonNull
  public final ImageView pageThirdForward;

  private WelcomePageThirdBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView pageThirdBackward, @NonNull ImageView pageThirdForward) {
    this.rootView = rootView;
    this.pageThirdBackward = pageThirdBackward;
    this.pageThirdForward = pageThirdForward;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WelcomePageThirdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WelcomePageThirdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and adding afterwards means the view handed to bind is always the layout
    // root, never parent.
    View root = inflater.inflate(R.layout.welcome_screen_page_third, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WelcomePageThirdBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.page_third_backward;
      ImageView pageThirdBackward = ViewBindings.findChildViewById(rootView, id);
      if (pageThirdBackward == null) {
        break missingId;
      }

      // Checked only after page_third_backward is found, so a missing forward image is reported
      // only when the backward image is present.
      id = R.id.page_third_forward;
      ImageView pageThirdForward = ViewBindings.findChildViewById(rootView, id);
      if (pageThirdForward == null) {
        break missingId;
      }

      // The cast to FrameLayout happens after both lookups, so a wrong root type surfaces as
      // ClassCastException rather than the missing-id message.
      return new WelcomePageThirdBinding((FrameLayout) rootView, pageThirdBackward, pageThirdForward);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
