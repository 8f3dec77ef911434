/*
 * Holds the views of the fragment_settings layout: the settings RecyclerView and an included
 * layout wrapped in its own RootOnlyBinding. inflate creates and optionally attaches the layout,
 * and bind fails with the missing id if either view is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;

/**
 * Binds fragment_settings: the settings list and the included battery tip.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final RecyclerView settingsList;

  @NonNull
  public final RootOnlyBinding batteryTip;

  private FragmentSettingsBinding(@NonNull View rootView, @NonNull RecyclerView settingsList,
      @NonNull RootOnlyBinding batteryTip) {
    this.rootView = rootView;
    this.settingsList = settingsList;
    this.batteryTip = batteryTip;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the layout's root; attaching is then done by
    // addView.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true with a null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.settings_list;
      RecyclerView settingsList = ViewBindings.findChildViewById(rootView, id);
      if (settingsList == null) {
        break missingId;
      }

      id = R.id.battery_tip;
      // Found as a plain View, then wrapped by RootOnlyBinding.bind.
      View batteryTip = ViewBindings.findChildViewById(rootView, id);
      if (batteryTip == null) {
        break missingId;
      }

      return new FragmentSettingsBinding(rootView, settingsList, RootOnlyBinding.bind(batteryTip));
    }
    // Names the first missing id, as the lookups stop there.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
