/*
 * Binds a full-screen image preview layout whose LinearLayout root holds a single PhotoView.
 * inflate creates the view tree and passes it to bind. bind finds the one child by id or throws
 * with its resource name.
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
import com.cisco.jabber.common.widget.PhotoView;

public final class FullScreenImagePreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final PhotoView previewImage;

  private FullScreenImagePreviewBinding(@NonNull LinearLayout rootView,
      @NonNull PhotoView previewImage) {
    this.rootView = rootView;
    this.previewImage = previewImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullScreenImagePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; addView below attaches the root, and only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.full_screen_image_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullScreenImagePreviewBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out so its resource name can be reported.
    int id;
    missingId: {
      id = R.id.previewImage;
      PhotoView previewImage = ViewBindings.findChildViewById(rootView, id);
      if (previewImage == null) {
        break missingId;
      }

      return new FullScreenImagePreviewBinding((LinearLayout) rootView, previewImage);
    }
    // Only one lookup exists, so a thrown message always names the previewImage id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
