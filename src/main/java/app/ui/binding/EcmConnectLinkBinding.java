/*
 * Binds an already-built LinearLayout root that holds one TextView with the ecmConnectLink id.
 * There is no inflate method, so callers build or obtain the view elsewhere and pass it to bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class EcmConnectLinkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ecmConnectLink;

  @NonNull
  public final LinearLayout container;

  private EcmConnectLinkBinding(@NonNull LinearLayout rootView, @NonNull TextView ecmConnectLink,
      @NonNull LinearLayout container) {
    this.rootView = rootView;
    this.ecmConnectLink = ecmConnectLink;
    this.container = container;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EcmConnectLinkBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ecmConnectLink;
      TextView ecmConnectLink = ViewBindings.findChildViewById(rootView, id);
      if (ecmConnectLink == null) {
        break missingId;
      }

      // container is the root itself, cast here and again below. A root that is not a LinearLayout
      // throws ClassCastException, but only after the link lookup has succeeded.
      LinearLayout container = (LinearLayout) rootView;

      return new EcmConnectLinkBinding((LinearLayout) rootView, ecmConnectLink, container);
    }
    // Only the ecmConnectLink lookup can lead here, so the message always names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
