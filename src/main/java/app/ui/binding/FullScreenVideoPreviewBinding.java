/*
 * Holds typed references to the full-screen video preview: a play button, a container frame and a
 * thumbnail, all under a LinearLayout root. inflate builds the layout without attaching it, adds
 * it to the parent only on request, then calls bind. bind searches for the three views in a fixed
 * order and throws a NullPointerException naming the first absent id, so a returned binding always
 * has every field set.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class FullScreenVideoPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Filled from the view whose id is previewPlayButton; the layout ids here share the field names
   * exactly, so the error message shows the same name.
   */
  @NonNull
  public final ImageView previewPlayButton;

  @NonNull
  public final FrameLayout videoPreviewContainer;

  @NonNull
  public final ImageView videoPreviewThumbnail;

  private FullScreenVideoPreviewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView previewPlayButton, @NonNull FrameLayout videoPreviewContainer,
      @NonNull ImageView videoPreviewThumbnail) {
    this.rootView = rootView;
    this.previewPlayButton = previewPlayButton;
    this.videoPreviewContainer = videoPreviewContainer;
    this.videoPreviewThumbnail = videoPreviewThumbnail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullScreenVideoPreviewBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    missingId: {
      // The lookup order sets which id is reported when several are missing: the play button is
      // checked first, so its id wins over the other two.
      id = R.id.previewPlayButton;
      ImageView previewPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (previewPlayButton == null) {
        break missingId;
      }

      id = R.id.videoPreviewContainer;
      // The view must be a FrameLayout or a subclass; another type fails on this assignment with
      // ClassCastException, not with the missing-view message.
      FrameLayout videoPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoPreviewContainer == null) {
        break missingId;
      }

      id = R.id.videoPreviewThumbnail;
      ImageView videoPreviewThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (videoPreviewThumbnail == null) {
        break missingId;
      }

      // The root must be a LinearLayout; otherwise this cast throws after all three lookups have
      // already succeeded.
      return new FullScreenVideoPreviewBinding((LinearLayout) rootView, previewPlayButton,
          videoPreviewContainer, videoPreviewThumbnail);
    }
    // Example: if the play button and container are found but the thumbnail is not, id still holds
    // R.id.videoPreviewThumbnail and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static FullScreenVideoPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent lets the root take layout params from it; attachment is done by
    // addView only when requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.full_screen_video_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
