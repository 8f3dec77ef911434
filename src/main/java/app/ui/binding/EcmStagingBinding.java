/*
 * Gives typed access to the ecm_staging_fragment layout: a ScrollView root with an ImageView, a
 * ProgressButton and two TextViews. inflate creates the tree without attaching, adds it to parent
 * if asked, and calls bind. bind finds the children by id and builds the holder once all four are
 * found.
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

public final class EcmStagingBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView ecmConnectImg;

  @NonNull
  public final ProgressButton ecmGetStarted;

  @NonNull
  public final TextView onedriveMessage;

  @NonNull
  public final TextView onedriveTitle;

  @NonNull
  public final ScrollView scrollView;

  /**
   * Parameter order differs from field order: scrollView comes fourth, before the two TextViews.
   * Calls must follow this signature rather than the field list.
   */
  private EcmStagingBinding(@NonNull ScrollView rootView, @NonNull ImageView ecmConnectImg,
      @NonNull ProgressButton ecmGetStarted, @NonNull ScrollView scrollView,
      @NonNull TextView onedriveMessage, @NonNull TextView onedriveTitle) {
    this.rootView = rootView;
    this.ecmConnectImg = ecmConnectImg;
    this.ecmGetStarted = ecmGetStarted;
    this.onedriveMessage = onedriveMessage;
    this.onedriveTitle = onedriveTitle;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static EcmStagingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater returns the layout's root because attachToRoot is false; parent only supplies
    // layout parameters here.
    View root = inflater.inflate(R.layout.ecm_staging_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EcmStagingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ecm_connect_img;
      ImageView ecmConnectImg = ViewBindings.findChildViewById(rootView, id);
      if (ecmConnectImg == null) {
        break missingId;
      }

      id = R.id.ecmGetStarted;
      ProgressButton ecmGetStarted = ViewBindings.findChildViewById(rootView, id);
      if (ecmGetStarted == null) {
        break missingId;
      }

      // The root doubles as the scrollView field. This cast comes after two lookups, so a wrong
      // root type is reported only once ecm_connect_img and ecmGetStarted have been found.
      ScrollView scrollView = (ScrollView) rootView;

      id = R.id.onedrive_message;
      TextView onedriveMessage = ViewBindings.findChildViewById(rootView, id);
      if (onedriveMessage == null) {
        break missingId;
      }

      id = R.id.onedrive_title;
      TextView onedriveTitle = ViewBindings.findChildViewById(rootView, id);
      if (onedriveTitle == null) {
        break missingId;
      }

      // The scrollView and rootView arguments here are the same ScrollView.
      return new EcmStagingBinding((ScrollView) rootView, ecmConnectImg, ecmGetStarted, scrollView,
          onedriveMessage, onedriveTitle);
    }
    // id holds whichever of the four ids failed first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
