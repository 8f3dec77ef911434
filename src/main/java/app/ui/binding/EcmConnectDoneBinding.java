/*
 * Gives typed access to the ecm_connect_done_fragment layout, whose root is a ScrollView holding a
 * ProgressButton, an ImageView and two TextViews. inflate creates the tree, attaches it when
 * asked, and calls bind. bind casts the root and then looks up four children in order. The
 * scrollView field and getRoot refer to the same ScrollView instance.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;
import com.cisco.jabber.signin.widgets.ProgressButton;

public final class EcmConnectDoneBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ProgressButton ecmConnectedDone;

  @NonNull
  public final ImageView connectedIllustration;

  @NonNull
  public final TextView onedriveConnectedMessage;

  @NonNull
  public final TextView onedriveConnectedTitle;

  @NonNull
  public final ScrollView scrollView;

  private EcmConnectDoneBinding(@NonNull ScrollView rootView,
      @NonNull ProgressButton ecmConnectedDone, @NonNull ImageView connectedIllustration,
      @NonNull TextView onedriveConnectedMessage, @NonNull TextView onedriveConnectedTitle,
      @NonNull ScrollView scrollView) {
    this.rootView = rootView;
    this.ecmConnectedDone = ecmConnectedDone;
    this.connectedIllustration = connectedIllustration;
    this.onedriveConnectedMessage = onedriveConnectedMessage;
    this.onedriveConnectedTitle = onedriveConnectedTitle;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static EcmConnectDoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root, which is what bind
    // expects; with true the inflater would return parent instead.
    View root = inflater.inflate(R.layout.ecm_connect_done_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EcmConnectDoneBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a ScrollView fails with
      // ClassCastException even if every child is present.
      ScrollView scrollView = (ScrollView) rootView;

      id = R.id.ecmConnectedDone;
      ProgressButton ecmConnectedDone = ViewBindings.findChildViewById(rootView, id);
      if (ecmConnectedDone == null) {
        break missingId;
      }

      // The field name connectedIllustration differs from its id img_illustration_connected, so
      // searching layouts for the field name will not find this view.
      id = R.id.img_illustration_connected;
      ImageView connectedIllustration = ViewBindings.findChildViewById(rootView, id);
      if (connectedIllustration == null) {
        break missingId;
      }

      id = R.id.onedrive_connected_message;
      TextView onedriveConnectedMessage = ViewBindings.findChildViewById(rootView, id);
      if (onedriveConnectedMessage == null) {
        break missingId;
      }

      id = R.id.onedrive_connected_title;
      TextView onedriveConnectedTitle = ViewBindings.findChildViewById(rootView, id);
      if (onedriveConnectedTitle == null) {
        break missingId;
      }

      // rootView and scrollView are the same object, and both constructor slots receive it.
      return new EcmConnectDoneBinding((ScrollView) rootView, ecmConnectedDone,
          connectedIllustration, onedriveConnectedMessage, onedriveConnectedTitle, scrollView);
    }
    // Reached only via break, with id set to the first of the four lookups that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
