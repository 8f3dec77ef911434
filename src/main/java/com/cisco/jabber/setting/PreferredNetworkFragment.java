/*
 * Shows a single header row for the preferred network route, with the current choice as its
 * summary; tapping the row opens a single-choice dialog. The modes array and the string array
 * resource are indexed in parallel. A route name maps to an index for the summary and the
 * preselected item, and a picked index maps back to the name written to the settings delegate.
 */
package com.cisco.jabber.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;

public class PreferredNetworkFragment extends BaseSettingFragment {
  // keep this in sync with the string array resources
  private static final String[] modes = new String[] {"VPN", "MRA"};
  private SettingsDelegate networkConfig;
  private LinearLayout container;

  private String modeAt(int index) {
    return modes[index];
  }

  /**
   * Linear search that returns the route name's index, or -1 for an unknown or null route; for
   * example, MRA gives 1.
   */
  private int indexOfMode(String name) {
    for (int index = 0; index < modes.length; ++index) {
      if (modes[index].equals(name)) return index;
    }
    return -1;
  }

  private String[] summaries;
  private TextView summaryView;

  /**
   * Also stores the summary view and the label array in fields that the dialog uses later, so the
   * header must be built before the dialog can open. If the stored route matches no mode, the
   * summary keeps its inflated text.
   */
  private View createHeaderView(LayoutInflater inflater) {
    View view = inflater.inflate(R.layout.item_pref_header, container, false);
    TextView title = view.findViewById(androidx.loader.R.id.title);
    summaryView = view.findViewById(R.id.summary);
    title.setText(R.string.preferred_network_connection);
    summaries = getResources().getStringArray(R.array.preferred_network_connection);
    int mode = indexOfMode(networkConfig.getNetworkRoute());
    if (mode >= 0) {
      summaryView.setText(summaries[mode]);
    }
    view.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showModeDialog();
          }
        });
    ImageView icon = view.findViewById(R.id.status_icon);
    icon.setVisibility(View.GONE);
    return view;
  }

  /**
   * The current route preselects its item, and an index of -1 leaves none checked. Picking an item
   * writes the route, closes the dialog and updates the summary from the same index. Tapping
   * outside closes the dialog without changes.
   */
  private void showModeDialog() {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
    dialogBuilder
        .setTitle(R.string.preferred_network_connection)
        .setSingleChoiceItems(
            R.array.preferred_network_connection,
            indexOfMode(networkConfig.getNetworkRoute()),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                networkConfig.setNetworkRoute(modeAt(which));
                dialog.dismiss();
                summaryView.setText(summaries[which]);
              }
            });
    AlertDialog dialog = dialogBuilder.show();
    dialog.setCanceledOnTouchOutside(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Fetched before the header is built, because createHeaderView reads the current route.
    networkConfig = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
    View root = inflater.inflate(R.layout.fragment_settings_status, container, false);
    this.container = root.findViewById(R.id.settings_status_lv);
    this.container.addView(createHeaderView(inflater));
    setTitleRes(R.string.settings_network);
    return root;
  }
}
