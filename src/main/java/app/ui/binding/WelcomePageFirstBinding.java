/*
 * Gives typed access to the welcome_screen_page_first layout, a FrameLayout root with one
 * ImageView looked up by the welcome_page_first_forward id. The one-argument inflate delegates
 * with no parent and no attachment. The three-argument form inflates, optionally attaches, and
 * passes the root to bind.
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

public final class WelcomePageFirstBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView welcomeFirstForward;

  private WelcomePageFirstBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView welcomeFirstForward) {
    this.rootView = rootView;
    this.welcomeFirstForward = welcomeFirstForward;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WelcomePageFirstBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout parameters for the root.
    // The root's layout_ attributes then take effect only once it is added somewhere with
    // parameters of its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WelcomePageFirstBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.welcome_screen_page_first, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WelcomePageFirstBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.welcome_page_first_forward;
      ImageView welcomeFirstForward = ViewBindings.findChildViewById(rootView, id);
      if (welcomeFirstForward == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other type throws ClassCastException after the lookup
      // succeeds.
      return new WelcomePageFirstBinding((FrameLayout) rootView, welcomeFirstForward);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
