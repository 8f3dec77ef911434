/*
 * Binds a full-screen document preview layout with a FrameLayout root, a ZoomRecyclerView and a
 * TextView. inflate builds the layout from resources and hands the result to bind. bind finds both
 * children by id or throws, naming the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.preview.ZoomRecyclerView;

public final class FullScreenDocPreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ZoomRecyclerView docList;

  @NonNull
  public final TextView thumbView;

  private FullScreenDocPreviewBinding(@NonNull FrameLayout rootView,
      @NonNull ZoomRecyclerView docList, @NonNull TextView thumbView) {
    this.rootView = rootView;
    this.docList = docList;
    this.thumbView = thumbView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullScreenDocPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the inflater build layout params from
    // parent, while the binding decides whether to add the view; when attachToParent is true,
    // parent must therefore be non-null.
    View root = inflater.inflate(R.layout.full_screen_doc_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullScreenDocPreviewBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out so its resource name can be reported.
    int id;
    missingId: {
      id = R.id.fullScreenDocList;
      ZoomRecyclerView docList = ViewBindings.findChildViewById(rootView, id);
      if (docList == null) {
        break missingId;
      }

      id = R.id.thumb;
      TextView thumbView = ViewBindings.findChildViewById(rootView, id);
      if (thumbView == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here, after both lookups have
      // passed.
      return new FullScreenDocPreviewBinding((FrameLayout) rootView, docList, thumbView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
