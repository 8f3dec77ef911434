/*
 * Binds an image viewer layout with a ConstraintLayout root: download and share image buttons, an
 * image preview, a menu LinearLayout, a Toolbar and a caption TextView. Either inflate overload
 * creates the tree and passes it to bind. bind resolves six children by id and constructs the
 * holder only when all are found. A missing child produces a NullPointerException carrying its
 * resource name instead of a holder with null fields.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class ViewImageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton downloadButton;

  @NonNull
  public final ImageView imagePreview;

  @NonNull
  public final ImageButton shareButton;

  @NonNull
  public final LinearLayout menuLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView captionView;

  private ViewImageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton downloadButton, @NonNull ImageView imagePreview,
      @NonNull ImageButton shareButton, @NonNull LinearLayout menuLayout,
      @NonNull Toolbar toolbar, @NonNull TextView captionView) {
    this.rootView = rootView;
    this.downloadButton = downloadButton;
    this.imagePreview = imagePreview;
    this.shareButton = shareButton;
    this.menuLayout = menuLayout;
    this.toolbar = toolbar;
    this.captionView = captionView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument overload with no parent and no attaching, so the root gets no
   * parent layout params.
   */
  @NonNull
  public static ViewImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, so the inflater only takes layout params from parent;
    // with attachToParent true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_view_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewImageBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out so its resource name can be reported.
    int id;
    // The lookups run in field order and stop at the first miss. id then names that view, so
    // only one missing view is ever reported per call.
    missingId: {
      id = R.id.download_photo;
      ImageButton downloadButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.image_preview;
      ImageView imagePreview = ViewBindings.findChildViewById(rootView, id);
      if (imagePreview == null) {
        break missingId;
      }

      id = R.id.share_photo;
      ImageButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.view_image_menu;
      LinearLayout menuLayout = ViewBindings.findChildViewById(rootView, id);
      if (menuLayout == null) {
        break missingId;
      }

      id = R.id.view_image_toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.caption_view;
      TextView captionView = ViewBindings.findChildViewById(rootView, id);
      if (captionView == null) {
        break missingId;
      }

      // The cast on rootView comes last, so a root of another type fails with ClassCastException
      // only after all six lookups pass.
      return new ViewImageBinding((ConstraintLayout) rootView, downloadButton, imagePreview,
          shareButton, menuLayout, toolbar, captionView);
    }
    // For example, with every view present except view_image_toolbar, id is
    // R.id.view_image_toolbar and caption_view is never searched for.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
