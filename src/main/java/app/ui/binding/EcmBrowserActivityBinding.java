/*
 * Holds the views of the ecm_browser_activity layout: inflate creates the layout, and bind looks
 * up the toolbar under its root, failing at once if the toolbar is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

/**
 * Binds ecm_browser_activity: a root holding the toolbar (file name and size) above the preview.
 */
public final class EcmBrowserActivityBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Toolbar toolbar;

  private EcmBrowserActivityBinding(@NonNull View rootView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static EcmBrowserActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so layout_ attributes on the layout's root are ignored.
    View root = inflater.inflate(R.layout.ecm_browser_activity, null, false);
    return bind(root);
  }

  @NonNull
  public static EcmBrowserActivityBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out of this block with id still holding its id, which leads to the
    // error below.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new EcmBrowserActivityBinding(rootView, toolbar);
    }
    // The resource name gives the message a readable id instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
