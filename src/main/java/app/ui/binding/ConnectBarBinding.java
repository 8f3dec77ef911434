/*
 * Binds the connect bar layout's four required views, a header switcher, a text view, a hint icon
 * and a loading spinner, to typed fields on a LinearLayout root. inflate creates the layout from
 * connectbar_layout and passes it to bind. bind looks the views up in order and throws a
 * NullPointerException naming the first one it cannot find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

public final class ConnectBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewSwitcher connectbarHeader;

  @NonNull
  public final TextView connectbarText;

  @NonNull
  public final ImageView settingAccountHintIcon;

  @NonNull
  public final ProgressBar settingAccountLoadingIcon;

  private ConnectBarBinding(@NonNull LinearLayout rootView,
      @NonNull ViewSwitcher connectbarHeader, @NonNull TextView connectbarText,
      @NonNull ImageView settingAccountHintIcon,
      @NonNull ProgressBar settingAccountLoadingIcon) {
    this.rootView = rootView;
    this.connectbarHeader = connectbarHeader;
    this.connectbarText = connectbarText;
    this.settingAccountHintIcon = settingAccountHintIcon;
    this.settingAccountLoadingIcon = settingAccountLoadingIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates connectbar_layout with attach set to false, then adds the root to parent only when
   * attachToParent is true. parent must be non-null in that case, since addView is called on it
   * directly.
   */
  @NonNull
  public static ConnectBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.connectbar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConnectBarBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view is reported by its resource name.
    int id;
    // Each lookup breaks here on failure. For example, if setting_account_hint_icon is absent, the
    // two earlier lookups have already succeeded, id is left at R.id.setting_account_hint_icon,
    // and control jumps to the throw below.
    missingId: {
      id = R.id.connectbar_header;
      ViewSwitcher connectbarHeader = ViewBindings.findChildViewById(rootView, id);
      if (connectbarHeader == null) {
        break missingId;
      }

      id = R.id.connectbar_text;
      TextView connectbarText = ViewBindings.findChildViewById(rootView, id);
      if (connectbarText == null) {
        break missingId;
      }

      id = R.id.setting_account_hint_icon;
      ImageView settingAccountHintIcon = ViewBindings.findChildViewById(rootView, id);
      if (settingAccountHintIcon == null) {
        break missingId;
      }

      id = R.id.setting_account_loading_icon;
      ProgressBar settingAccountLoadingIcon = ViewBindings.findChildViewById(rootView, id);
      if (settingAccountLoadingIcon == null) {
        break missingId;
      }

      // The root is cast only here, so a root that is not a LinearLayout fails with
      // ClassCastException after all four views were found.
      return new ConnectBarBinding((LinearLayout) rootView, connectbarHeader, connectbarText,
          settingAccountHintIcon, settingAccountLoadingIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
