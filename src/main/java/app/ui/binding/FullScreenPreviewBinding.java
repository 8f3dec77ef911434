/*
 * Binds a full-screen preview layout: a FrameLayout root holding a Toolbar and a second
 * FrameLayout found under previewViewPagerContainer. inflate creates the tree from the layout
 * resource, then bind looks up the toolbar first and the container second. It throws with the
 * first id that is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class FullScreenPreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * A different FrameLayout from the root: it is found by id inside the tree, while the root comes
   * from the cast in bind.
   */
  @NonNull
  public final FrameLayout pagerContainer;

  private FullScreenPreviewBinding(@NonNull FrameLayout rootView, @NonNull Toolbar toolbar,
      @NonNull FrameLayout pagerContainer) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.pagerContainer = pagerContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullScreenPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_full_screen_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullScreenPreviewBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out so its resource name can be reported.
    int id;
    // If both children are absent, only the toolbar's id is reported, because its lookup runs
    // first.
    missingId: {
      id = R.id.fullScreenPreviewToolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.previewViewPagerContainer;
      FrameLayout pagerContainer = ViewBindings.findChildViewById(rootView, id);
      if (pagerContainer == null) {
        break missingId;
      }

      return new FullScreenPreviewBinding((FrameLayout) rootView, toolbar, pagerContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
