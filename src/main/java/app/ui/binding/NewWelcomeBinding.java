/*
 * Binds the welcome layout: a LinearLayout root with a logo image, a page indicator, a ViewPager
 * and a start button. Both inflate overloads lead to bind. bind resolves the four children by id
 * in a fixed order and builds the holder only if all are present.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.cisco.im.intune.R;
import com.cisco.jabber.common.widget.ViewPageIndicator;

public final class NewWelcomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final ViewPageIndicator pageIndicator;

  @NonNull
  public final ViewPager viewPager;

  @NonNull
  public final Button startButton;

  private NewWelcomeBinding(@NonNull LinearLayout rootView, @NonNull ImageView logoImage,
      @NonNull ViewPageIndicator pageIndicator, @NonNull ViewPager viewPager,
      @NonNull Button startButton) {
    this.rootView = rootView;
    this.logoImage = logoImage;
    this.pageIndicator = pageIndicator;
    this.viewPager = viewPager;
    this.startButton = startButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut that inflates with no parent and no attaching, so the root gets no layout params from
   * a parent and the null parent is never used.
   */
  @NonNull
  public static NewWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; addView below does that instead, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_new_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewWelcomeBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out so its resource name can be reported.
    int id;
    missingId: {
      id = R.id.cisco_logo_bottom;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.view_pager_indicator;
      ViewPageIndicator pageIndicator = ViewBindings.findChildViewById(rootView, id);
      if (pageIndicator == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.welcome_start_btn;
      Button startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      // All four locals are non-null at this point, since each null result left the block before
      // reaching the constructor.
      return new NewWelcomeBinding((LinearLayout) rootView, logoImage, pageIndicator, viewPager,
          startButton);
    }
    // For example, with the logo and indicator present but viewpager missing, id is R.id.viewpager
    // and welcome_start_btn is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
