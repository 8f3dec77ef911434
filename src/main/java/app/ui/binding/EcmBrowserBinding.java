/*
 * Binds the views of the onedriver_ecm_browser_fragment layout: a FrameLayout holding a web view,
 * a progress bar, a web view container and three included sub-layouts. inflate creates the layout
 * and passes it to bind. bind finds each required view in order, hands the three included roots to
 * EcmSpaceBinding, EcmConnectLinkBinding and RootOnlyBinding, and throws a NullPointerException
 * naming the first id it cannot find. The root is stored both as the private root and as the
 * public container.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class EcmBrowserBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EcmSpaceBinding ecmFileActions;

  @NonNull
  public final EcmConnectLinkBinding ecmPreviewDisconnection;

  @NonNull
  public final RootOnlyBinding ecmPreviewNoPermission;

  @NonNull
  public final WebView ecmWebview;

  /**
   * The root itself, taken by cast rather than looked up by id, so it is the same view getRoot
   * returns.
   */
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout webviewContainer;

  private EcmBrowserBinding(@NonNull FrameLayout rootView, @NonNull EcmSpaceBinding ecmFileActions,
      @NonNull EcmConnectLinkBinding ecmPreviewDisconnection,
      @NonNull RootOnlyBinding ecmPreviewNoPermission, @NonNull WebView ecmWebview,
      @NonNull FrameLayout container, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout webviewContainer) {
    this.rootView = rootView;
    this.ecmFileActions = ecmFileActions;
    this.ecmPreviewDisconnection = ecmPreviewDisconnection;
    this.ecmPreviewNoPermission = ecmPreviewNoPermission;
    this.ecmWebview = ecmWebview;
    this.container = container;
    this.progressBar = progressBar;
    this.webviewContainer = webviewContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout with attach set to false so parent only supplies layout params, then adds
   * the root when attachToParent is true; parent must be non-null in that case.
   */
  @NonNull
  public static EcmBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.onedriver_ecm_browser_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds an existing tree. Throws NullPointerException for the first missing view and
   * ClassCastException if rootView is not a FrameLayout.
   */
  @NonNull
  public static EcmBrowserBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view is reported by its resource name.
    int id;
    // A failed lookup breaks out of this block with id still naming the view that was not found,
    // so the throw reports that one view and no later ones.
    missingId: {
      id = R.id.ecm_file_actions;
      View ecmFileActions = ViewBindings.findChildViewById(rootView, id);
      if (ecmFileActions == null) {
        break missingId;
      }
      // Each included sub-layout is bound as soon as its view is found. Any failure in a nested
      // bind therefore surfaces before the checks for the views listed after it.
      EcmSpaceBinding binding_ecmFileActions = EcmSpaceBinding.bind(ecmFileActions);

      id = R.id.ecm_preview_disconnection;
      View ecmPreviewDisconnection = ViewBindings.findChildViewById(rootView, id);
      if (ecmPreviewDisconnection == null) {
        break missingId;
      }
      EcmConnectLinkBinding binding_ecmPreviewDisconnection = EcmConnectLinkBinding.bind(ecmPreviewDisconnection);

      id = R.id.ecm_preview_no_permission;
      View ecmPreviewNoPermission = ViewBindings.findChildViewById(rootView, id);
      if (ecmPreviewNoPermission == null) {
        break missingId;
      }
      RootOnlyBinding binding_ecmPreviewNoPermission = RootOnlyBinding.bind(ecmPreviewNoPermission);

      id = R.id.ecmWebview;
      WebView ecmWebview = ViewBindings.findChildViewById(rootView, id);
      if (ecmWebview == null) {
        break missingId;
      }

      // The root is cast after the web view lookup, so a root that is not a FrameLayout fails only
      // once the four earlier views were found.
      FrameLayout frameLayout = (FrameLayout) rootView;

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.webviewContainer;
      LinearLayout webviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (webviewContainer == null) {
        break missingId;
      }

      // Reached only when all six lookups and the three nested binds succeeded.
      return new EcmBrowserBinding((FrameLayout) rootView, binding_ecmFileActions,
          binding_ecmPreviewDisconnection, binding_ecmPreviewNoPermission, ecmWebview,
          frameLayout, progressBar, webviewContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
