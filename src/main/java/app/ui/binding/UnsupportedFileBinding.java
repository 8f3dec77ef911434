/*
 * Holds typed references to the placeholder shown for an unsupported file: an icon and a file-type
 * label under a LinearLayout root that is also exposed as container. There is no inflate method,
 * so bind works on an existing view; it casts the root first, then searches for the two labels and
 * throws a NullPointerException naming the first absent id.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class UnsupportedFileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as rootView; bind assigns both from the one cast root.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView unsupportedFileIcon;

  @NonNull
  public final TextView unsupportedFileType;

  private UnsupportedFileBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout container,
      @NonNull TextView unsupportedFileIcon, @NonNull TextView unsupportedFileType) {
    this.rootView = rootView;
    this.container = container;
    this.unsupportedFileIcon = unsupportedFileIcon;
    this.unsupportedFileType = unsupportedFileType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UnsupportedFileBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    missingId: {
      // The cast comes before any lookup, so a root of another type fails with ClassCastException
      // rather than the missing-view message.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.unsupportedFileIcon;
      // The icon is typed as a TextView, so the view with this id must be a TextView or subclass;
      // anything else fails on assignment with ClassCastException.
      TextView unsupportedFileIcon = ViewBindings.findChildViewById(rootView, id);
      if (unsupportedFileIcon == null) {
        break missingId;
      }

      id = R.id.unsupportedFileType;
      TextView unsupportedFileType = ViewBindings.findChildViewById(rootView, id);
      if (unsupportedFileType == null) {
        break missingId;
      }

      return new UnsupportedFileBinding((LinearLayout) rootView, container, unsupportedFileIcon,
          unsupportedFileType);
    }
    // id holds the failed lookup; if the icon is found but the type label is not, the message
    // names unsupportedFileType.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
