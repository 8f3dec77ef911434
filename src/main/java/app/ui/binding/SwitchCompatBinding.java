/*
 * Binds the views of switch_compat_layout, which are placed straight into a caller's ViewGroup, so
 * that parent becomes the binding's root. inflate adds the layout's views to parent and then binds
 * parent. bind needs an ImageView, two TextViews and a SwitchCompat found by id beneath the given
 * root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class SwitchCompatBinding implements ViewBinding {
  /**
   * Typed as View because the root is whatever container the views were placed in, not a type
   * fixed by the layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final TextView summary;

  @NonNull
  public final SwitchCompat switchCompat;

  @NonNull
  public final TextView title;

  private SwitchCompatBinding(@NonNull View rootView, @NonNull ImageView statusIcon,
      @NonNull TextView summary, @NonNull SwitchCompat switchCompat, @NonNull TextView title) {
    this.rootView = rootView;
    this.statusIcon = statusIcon;
    this.summary = summary;
    this.switchCompat = switchCompat;
    this.title = title;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SwitchCompatBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // parent is required because bind runs on it. A null parent fails here with the message
    // parent, before any inflation.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root and no attach flag, inflate attaches the views to parent, so the
    // lookups below search parent.
    inflater.inflate(R.layout.switch_compat_layout, parent);
    return bind(parent);
  }

  @NonNull
  public static SwitchCompatBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.statusIcon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.switchCompat;
      SwitchCompat switchCompat = ViewBindings.findChildViewById(rootView, id);
      if (switchCompat == null) {
        break missingId;
      }

      // The title id comes from the androidx.loader R class, unlike the other ids, which come from
      // the app's R.
      id = androidx.loader.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new SwitchCompatBinding(rootView, statusIcon, summary, switchCompat, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
