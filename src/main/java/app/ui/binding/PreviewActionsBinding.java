/*
 * Binds an already inflated preview actions row, three RelativeLayout containers and three
 * ImageViews on a LinearLayout root, to typed fields. Only bind is offered, so callers supply the
 * tree. Lookups run in a fixed order, and the first absent view aborts with a NullPointerException
 * naming its resource. The root is kept both as the private root and as previewContainer.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class PreviewActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * shareButton comes from id btnShare and showButton from btn_show; the other fields follow their
   * ids.
   */
  @NonNull
  public final ImageView shareButton;

  @NonNull
  public final ImageView showButton;

  @NonNull
  public final ImageView downloadOpenImage;

  /**
   * Same view as the root, taken by cast rather than looked up.
   */
  @NonNull
  public final LinearLayout previewContainer;

  @NonNull
  public final RelativeLayout previewDownloadOpenContainer;

  @NonNull
  public final RelativeLayout previewShareContainer;

  @NonNull
  public final RelativeLayout previewSpaceContainer;

  private PreviewActionsBinding(@NonNull LinearLayout rootView, @NonNull ImageView shareButton,
      @NonNull ImageView showButton, @NonNull ImageView downloadOpenImage,
      @NonNull LinearLayout previewContainer,
      @NonNull RelativeLayout previewDownloadOpenContainer,
      @NonNull RelativeLayout previewShareContainer,
      @NonNull RelativeLayout previewSpaceContainer) {
    this.rootView = rootView;
    this.shareButton = shareButton;
    this.showButton = showButton;
    this.downloadOpenImage = downloadOpenImage;
    this.previewContainer = previewContainer;
    this.previewDownloadOpenContainer = previewDownloadOpenContainer;
    this.previewShareContainer = previewShareContainer;
    this.previewSpaceContainer = previewSpaceContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Binds an existing tree. Throws NullPointerException for the first missing view and
   * ClassCastException if rootView is not a LinearLayout.
   */
  @NonNull
  public static PreviewActionsBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view is reported by its resource name.
    int id;
    // For example, if btn_show is absent, btnShare has already been found, id is left at
    // R.id.btn_show, and the break skips the remaining four steps.
    missingId: {
      id = R.id.btnShare;
      ImageView shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.btn_show;
      ImageView btnShow = ViewBindings.findChildViewById(rootView, id);
      if (btnShow == null) {
        break missingId;
      }

      id = R.id.downloadOpenImage;
      ImageView downloadOpenImage = ViewBindings.findChildViewById(rootView, id);
      if (downloadOpenImage == null) {
        break missingId;
      }

      // The root is cast after the three image lookups, so a root of the wrong type fails only
      // once those were found.
      LinearLayout previewContainer = (LinearLayout) rootView;

      id = R.id.previewDownloadOpenContainer;
      RelativeLayout previewDownloadOpenContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewDownloadOpenContainer == null) {
        break missingId;
      }

      id = R.id.previewShareContainer;
      RelativeLayout previewShareContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewShareContainer == null) {
        break missingId;
      }

      id = R.id.previewSpaceContainer;
      RelativeLayout previewSpaceContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewSpaceContainer == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded.
      return new PreviewActionsBinding((LinearLayout) rootView, shareButton, btnShow,
          downloadOpenImage, previewContainer, previewDownloadOpenContainer,
          previewShareContainer, previewSpaceContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
