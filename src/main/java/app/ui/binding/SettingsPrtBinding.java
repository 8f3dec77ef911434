/*
 * Binds a settings layout: a ScrollView root with clear, export and send buttons, a logging switch
 * and a LinearLayout. bind looks up five children by id in order and throws on the first one
 * missing. The sixth field is filled from the root itself.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.im.intune.R;
import com.cisco.jabber.widget.SwitchCompatView;

public final class SettingsPrtBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button clearLogButton;

  @NonNull
  public final Button exportReportButton;

  @NonNull
  public final SwitchCompatView loggingSwitch;

  @NonNull
  public final Button sendReportButton;

  @NonNull
  public final LinearLayout settingsList;

  /**
   * Refers to the same ScrollView as rootView; it is public, while rootView is private and
   * reachable only through getRoot.
   */
  @NonNull
  public final ScrollView scrollView;

  private SettingsPrtBinding(@NonNull ScrollView rootView, @NonNull Button clearLogButton,
      @NonNull Button exportReportButton, @NonNull SwitchCompatView loggingSwitch,
      @NonNull Button sendReportButton, @NonNull LinearLayout settingsList,
      @NonNull ScrollView scrollView) {
    this.rootView = rootView;
    this.clearLogButton = clearLogButton;
    this.exportReportButton = exportReportButton;
    this.loggingSwitch = loggingSwitch;
    this.sendReportButton = sendReportButton;
    this.settingsList = settingsList;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsPrtBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the inflater only borrows layout params from parent; addView
    // then attaches when asked, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_settings_prt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsPrtBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out so its resource name can be reported.
    int id;
    missingId: {
      id = R.id.clear_log_btn;
      Button clearLogButton = ViewBindings.findChildViewById(rootView, id);
      if (clearLogButton == null) {
        break missingId;
      }

      id = R.id.prt_export_report_btn;
      Button exportReportButton = ViewBindings.findChildViewById(rootView, id);
      if (exportReportButton == null) {
        break missingId;
      }

      id = R.id.prt_logging_switch;
      SwitchCompatView loggingSwitch = ViewBindings.findChildViewById(rootView, id);
      if (loggingSwitch == null) {
        break missingId;
      }

      id = R.id.prt_sendreport_btn;
      Button sendReportButton = ViewBindings.findChildViewById(rootView, id);
      if (sendReportButton == null) {
        break missingId;
      }

      id = R.id.settings_prt_lv;
      LinearLayout settingsList = ViewBindings.findChildViewById(rootView, id);
      if (settingsList == null) {
        break missingId;
      }

      // Taken from the root by a cast rather than a lookup, so no id is assigned for it and it can
      // never trigger the missing-view error; a root that is not a ScrollView throws
      // ClassCastException here.
      ScrollView scrollView = (ScrollView) rootView;

      return new SettingsPrtBinding((ScrollView) rootView, clearLogButton, exportReportButton,
          loggingSwitch, sendReportButton, settingsList, scrollView);
    }
    // id names one of the five looked-up views, for example R.id.prt_sendreport_btn when only that
    // button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
