/*
 * Binds a FrameLayout-rooted layout that holds a web view and a progress bar. The two views are
 * looked up by the same ecmWebview and progressBar ids that EcmBrowserBinding uses in its own
 * layout. inflate creates the layout and passes it to bind. bind finds both views in order and
 * throws a NullPointerException naming the first one that is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class OneDriveBrowserBaseBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebView ecmWebview;

  @NonNull
  public final ProgressBar progressBar;

  private OneDriveBrowserBaseBinding(@NonNull FrameLayout rootView, @NonNull WebView ecmWebview,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.ecmWebview = ecmWebview;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attach set to false, then adds the root to parent only when attachToParent is
   * true; parent must be non-null in that case.
   */
  @NonNull
  public static OneDriveBrowserBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.onedrive_browser_base_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OneDriveBrowserBaseBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view is reported by its resource name.
    int id;
    // If ecmWebview is absent, progressBar is never checked, and the message names ecmWebview
    // alone.
    missingId: {
      id = R.id.ecmWebview;
      WebView ecmWebview = ViewBindings.findChildViewById(rootView, id);
      if (ecmWebview == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The root is cast only after both lookups, so a root that is not a FrameLayout fails with
      // ClassCastException here.
      return new OneDriveBrowserBaseBinding((FrameLayout) rootView, ecmWebview, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
