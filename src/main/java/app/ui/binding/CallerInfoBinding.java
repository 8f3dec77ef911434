/*
 * Holds typed references to the caller details block (avatar, name, status, type, group and
 * forwarded-for text) under a LinearLayout root. There is no inflate method, so the view must
 * already exist, as when CallIncomingPopupBinding binds its included content through this class.
 * bind searches for the six views in a fixed order and stops at the first one that is absent,
 * reporting that id in a NullPointerException and leaving the later lookups unrun.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;
import com.cisco.jabber.system.widgets.AvatarImageView;

public final class CallerInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView callerGroup;

  @NonNull
  public final AvatarImageView callerImage;

  @NonNull
  public final TextView callerName;

  @NonNull
  public final TextView callerStatus;

  @NonNull
  public final TextView callerType;

  @NonNull
  public final TextView forwardedForText;

  private CallerInfoBinding(@NonNull LinearLayout rootView, @NonNull TextView callerGroup,
      @NonNull AvatarImageView callerImage, @NonNull TextView callerName,
      @NonNull TextView callerStatus, @NonNull TextView callerType,
      @NonNull TextView forwardedForText) {
    this.rootView = rootView;
    this.callerGroup = callerGroup;
    this.callerImage = callerImage;
    this.callerName = callerName;
    this.callerStatus = callerStatus;
    this.callerType = callerType;
    this.forwardedForText = forwardedForText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CallerInfoBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.caller_group;
      // findChildViewById searches the root's children rather than the root itself, so these ids
      // must belong to views below the LinearLayout.
      TextView callerGroup = ViewBindings.findChildViewById(rootView, id);
      if (callerGroup == null) {
        break missingId;
      }

      id = R.id.caller_image;
      // The generic lookup is cast to the declared type on assignment, so a view with this id that
      // is not an AvatarImageView fails with ClassCastException instead of the missing-view error.
      AvatarImageView callerImage = ViewBindings.findChildViewById(rootView, id);
      if (callerImage == null) {
        break missingId;
      }

      id = R.id.caller_name;
      TextView callerName = ViewBindings.findChildViewById(rootView, id);
      if (callerName == null) {
        break missingId;
      }

      id = R.id.caller_status;
      TextView callerStatus = ViewBindings.findChildViewById(rootView, id);
      if (callerStatus == null) {
        break missingId;
      }

      id = R.id.caller_type;
      TextView callerType = ViewBindings.findChildViewById(rootView, id);
      if (callerType == null) {
        break missingId;
      }

      id = R.id.forwarded_for_text;
      TextView forwardedForText = ViewBindings.findChildViewById(rootView, id);
      if (forwardedForText == null) {
        break missingId;
      }

      // Every field is non-null here because each lookup above returned a view; the root must also
      // be a LinearLayout or this cast throws.
      return new CallerInfoBinding((LinearLayout) rootView, callerGroup, callerImage, callerName,
          callerStatus, callerType, forwardedForText);
    }
    // Example: if caller_group, caller_image and caller_name are found but caller_status is not,
    // id still holds R.id.caller_status, so the message names that resource and caller_type and
    // forwarded_for_text are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
