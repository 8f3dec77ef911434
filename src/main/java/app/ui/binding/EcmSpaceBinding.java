/*
 * Wraps an existing view tree whose root is a LinearLayout, exposing two ImageViews and two
 * RelativeLayout containers found by id. There is no inflate method here, so callers supply the
 * view. bind checks ecmMore, ecmShow, ecmSpaceContainer and previewShareContainer in that order
 * and builds the holder only if all four are present.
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

public final class EcmSpaceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ecmMore;

  @NonNull
  public final ImageView ecmShow;

  @NonNull
  public final RelativeLayout ecmSpaceContainer;

  @NonNull
  public final RelativeLayout previewShareContainer;

  private EcmSpaceBinding(@NonNull LinearLayout rootView, @NonNull ImageView ecmMore,
      @NonNull ImageView ecmShow, @NonNull RelativeLayout ecmSpaceContainer,
      @NonNull RelativeLayout previewShareContainer) {
    this.rootView = rootView;
    this.ecmMore = ecmMore;
    this.ecmShow = ecmShow;
    this.ecmSpaceContainer = ecmSpaceContainer;
    this.previewShareContainer = previewShareContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EcmSpaceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ecmMore;
      // findChildViewById searches the views beneath rootView, so an id set on the root itself
      // does not count as found.
      ImageView ecmMore = ViewBindings.findChildViewById(rootView, id);
      if (ecmMore == null) {
        break missingId;
      }

      id = R.id.ecmShow;
      ImageView ecmShow = ViewBindings.findChildViewById(rootView, id);
      if (ecmShow == null) {
        break missingId;
      }

      // The returned type follows the local's declaration. A view with this id but of another
      // class fails with ClassCastException, not the missing-id error.
      id = R.id.ecmSpaceContainer;
      RelativeLayout ecmSpaceContainer = ViewBindings.findChildViewById(rootView, id);
      if (ecmSpaceContainer == null) {
        break missingId;
      }

      id = R.id.previewShareContainer;
      RelativeLayout previewShareContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewShareContainer == null) {
        break missingId;
      }

      return new EcmSpaceBinding((LinearLayout) rootView, ecmMore, ecmShow, ecmSpaceContainer,
          previewShareContainer);
    }
    // Names the first id, in the lookup order above, that was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
