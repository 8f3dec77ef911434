/*
 * Gives typed access to the welcome_screen_page_second layout: a FrameLayout root with backward
 * and forward ImageViews. Both inflate overloads end in bind. bind looks up page_second_backward
 * and then page_second_forward and throws if either is missing.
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

public final class WelcomePageSecondBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView pageSecondBackward;

  @NonNull
  public final ImageView pageSecondForward;

  private WelcomePageSecondBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView pageSecondBackward, @NonNull ImageView pageSecondForward) {
    this.rootView = rootView;
    this.pageSecondBackward = pageSecondBackward;
    this.pageSecondForward = pageSecondForward;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WelcomePageSecondBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WelcomePageSecondBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Callers passing true must also pass a non-null parent, or addView below throws
    // NullPointerException. The one-argument overload avoids this by passing false.
    View root = inflater.inflate(R.layout.welcome_screen_page_second, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WelcomePageSecondBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookup order decides the error: if both images are missing, the message names
      // page_second_backward.
      id = R.id.page_second_backward;
      ImageView pageSecondBackward = ViewBindings.findChildViewById(rootView, id);
      if (pageSecondBackward == null) {
        break missingId;
      }

      id = R.id.page_second_forward;
      ImageView pageSecondForward = ViewBindings.findChildViewById(rootView, id);
      if (pageSecondForward == null) {
        break missingId;
      }

      // Backward is passed before forward. Both are ImageView, so swapped arguments would compile
      // but bind the wrong views.
      return new WelcomePageSecondBinding((FrameLayout) rootView, pageSecondBackward,
          pageSecondForward);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
