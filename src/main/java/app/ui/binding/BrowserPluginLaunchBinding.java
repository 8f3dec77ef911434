/*
 * Binds the fragment_browser_plugin_launch layout, exposing its WebView and ProgressBar as final
 * fields on top of a LinearLayout root. inflate builds the layout and passes the root to bind,
 * which resolves both children before constructing. If either child is missing, bind throws a
 * NullPointerException naming its id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class BrowserPluginLaunchBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;

  @NonNull public final WebView browserPluginWebView;

  @NonNull public final ProgressBar progressBar;

  private BrowserPluginLaunchBinding(@NonNull LinearLayout rootView,
      @NonNull WebView browserPluginWebView, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.browserPluginWebView = browserPluginWebView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BrowserPluginLaunchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the returned view is the layout's own LinearLayout root;
    // attaching to parent is done by hand below.
    View root = inflater.inflate(R.layout.fragment_browser_plugin_launch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BrowserPluginLaunchBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; a missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.browser_plugin_webview;
      WebView browserPluginWebView = ViewBindings.findChildViewById(rootView, id);
      if (browserPluginWebView == null) {
        break missingId;
      }

      // Checked after browser_plugin_webview, so when both are missing the error names
      // browser_plugin_webview.
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root and throws ClassCastException otherwise, even after
      // both lookups have succeeded.
      return new BrowserPluginLaunchBinding((LinearLayout) rootView, browserPluginWebView,
          progressBar);
    }
    // Converts the failed id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
