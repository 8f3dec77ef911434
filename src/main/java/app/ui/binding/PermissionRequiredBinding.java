/*
 * Holds typed references to the permission-required screen: a back icon, an icon and reason text
 * for each of five permissions (battery, contacts, folder, microphone, phone), and a ScrollView,
 * all under a FrameLayout root. Two inflate overloads build the layout detached; the one-argument
 * form has no parent and never attaches. Both finish in bind, which searches for the twelve views
 * in a fixed order and throws a NullPointerException naming the first id it cannot find, so a
 * returned binding always has every field set.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class PermissionRequiredBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Filled from permission_backward; the field and resource names differ, which matters when
   * reading the error message.
   */
  @NonNull
  public final ImageView backwardIcon;

  @NonNull
  public final ImageView batteryIcon;

  @NonNull
  public final TextView batteryReason;

  @NonNull
  public final ImageView contactsIcon;

  @NonNull
  public final TextView contactsReason;

  @NonNull
  public final ImageView folderIcon;

  @NonNull
  public final TextView folderReason;

  @NonNull
  public final ImageView microphoneIcon;

  @NonNull
  public final TextView microphoneReason;

  @NonNull
  public final ImageView phoneIcon;

  @NonNull
  public final TextView phoneReason;

  @NonNull
  public final ScrollView scrollView;

  private PermissionRequiredBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView backwardIcon, @NonNull ImageView batteryIcon,
      @NonNull TextView batteryReason, @NonNull ImageView contactsIcon,
      @NonNull TextView contactsReason, @NonNull ImageView folderIcon,
      @NonNull TextView folderReason, @NonNull ImageView microphoneIcon,
      @NonNull TextView microphoneReason, @NonNull ImageView phoneIcon,
      @NonNull TextView phoneReason, @NonNull ScrollView scrollView) {
    this.rootView = rootView;
    this.backwardIcon = backwardIcon;
    this.batteryIcon = batteryIcon;
    this.batteryReason = batteryReason;
    this.contactsIcon = contactsIcon;
    this.contactsReason = contactsReason;
    this.folderIcon = folderIcon;
    this.folderReason = folderReason;
    this.microphoneIcon = microphoneIcon;
    this.microphoneReason = microphoneReason;
    this.phoneIcon = phoneIcon;
    this.phoneReason = phoneReason;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PermissionRequiredBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    missingId: {
      // Lookups run in a fixed order, back icon first and scroll view last, and that order decides
      // which id is reported when more than one is missing.
      id = R.id.permission_backward;
      ImageView backwardIcon = ViewBindings.findChildViewById(rootView, id);
      if (backwardIcon == null) {
        break missingId;
      }

      id = R.id.permission_battery_icon;
      // Each icon lookup comes just before the reason text of the same permission, so the five
      // pairs are checked one permission at a time.
      ImageView batteryIcon = ViewBindings.findChildViewById(rootView, id);
      if (batteryIcon == null) {
        break missingId;
      }

      id = R.id.permission_battery_reason;
      // The reason views must be TextViews or subclasses; another type fails on assignment with
      // ClassCastException, not the missing-view message.
      TextView batteryReason = ViewBindings.findChildViewById(rootView, id);
      if (batteryReason == null) {
        break missingId;
      }

      id = R.id.permission_contacts_icon;
      ImageView contactsIcon = ViewBindings.findChildViewById(rootView, id);
      if (contactsIcon == null) {
        break missingId;
      }

      id = R.id.permission_contacts_reason;
      TextView contactsReason = ViewBindings.findChildViewById(rootView, id);
      if (contactsReason == null) {
        break missingId;
      }

      id = R.id.permission_folder_icon;
      ImageView folderIcon = ViewBindings.findChildViewById(rootView, id);
      if (folderIcon == null) {
        break missingId;
      }

      id = R.id.permission_folder_reason;
      TextView folderReason = ViewBindings.findChildViewById(rootView, id);
      if (folderReason == null) {
        break missingId;
      }

      id = R.id.permission_microphone_icon;
      ImageView microphoneIcon = ViewBindings.findChildViewById(rootView, id);
      if (microphoneIcon == null) {
        break missingId;
      }

      id = R.id.permission_microphone_reason;
      TextView microphoneReason = ViewBindings.findChildViewById(rootView, id);
      if (microphoneReason == null) {
        break missingId;
      }

      id = R.id.permission_phone_icon;
      ImageView phoneIcon = ViewBindings.findChildViewById(rootView, id);
      if (phoneIcon == null) {
        break missingId;
      }

      id = R.id.permission_phone_reason;
      TextView phoneReason = ViewBindings.findChildViewById(rootView, id);
      if (phoneReason == null) {
        break missingId;
      }

      // The ScrollView is searched among the root's children like every other view;
      // findChildViewById never matches the FrameLayout root itself.
      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // The root must be a FrameLayout; otherwise this cast throws even though all twelve lookups
      // succeeded.
      return new PermissionRequiredBinding((FrameLayout) rootView, backwardIcon, batteryIcon,
          batteryReason, contactsIcon, contactsReason, folderIcon, folderReason, microphoneIcon,
          microphoneReason, phoneIcon, phoneReason, scrollView);
    }
    // Example: if the back icon and the battery and contacts pairs are found but
    // permission_folder_icon is not, the block breaks with id still set to it, the message names
    // that resource, and the remaining five lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static PermissionRequiredBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, the root gets no layout params from a parent, and the
    // caller must add it to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PermissionRequiredBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false gives the root layout params sized for the
    // parent; addView then attaches it only when asked, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.new_welcome_screen_permission_required, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
