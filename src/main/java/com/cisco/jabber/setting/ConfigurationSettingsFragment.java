/*
 * Shows the configuration settings screen. The refresh button asks the system service's refetch
 * handler to fetch configuration again and shows a short toast. Tapping the refresh hint three
 * times within 1500 ms opens a tools dialog. recordTap shifts each tap time into tapTimestamps
 * before checkRapidTaps compares the oldest and newest entries.
 */
package com.cisco.jabber.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.utils.Logger;
import app.compat.ViewUtils;
import app.startup.ToastHelper;

/*
Displays config related options.
 */
public class ConfigurationSettingsFragment extends BaseSettingFragment {
    /**
     * Holds the times of the last three hint taps in milliseconds, oldest first. Entries start at
     * zero, so the first two taps span far more than 1500 ms and never open the dialog.
     */
    private long[] tapTimestamps = new long[3];

    private void bindButtons(final View root) {
        final Button btnRefresh = root.findViewById(R.id.btn_refetch_config);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notify fetcher to fetch.
                if (!ViewUtils.isDoubleClick()) {
                    // Runs only when ViewUtils does not report a double click, so a fast second
                    // press sends no second refetch.
                    SFHelper.getSystemService().getConfigRefetchHandler().TriggerConfigRefetch();
                    Logger.log(Logger.LoggerModule.LIFECYCLE, this, "btnRefresh-onClick()", "start fetch");
                    ToastHelper.makeErrorToastFromResource(getActivity(), R.string.config_request_sent, Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView refreshHint = root.findViewById(R.id.refresh_hint);
        refreshHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordTap();
                checkRapidTaps();
            }
        });
    }

    private void recordTap() {
        // Shifts every entry one slot left, dropping the oldest, so the last slot is free for the
        // new time.
        System.arraycopy(tapTimestamps, 1, tapTimestamps, 0, tapTimestamps.length - 1);
        tapTimestamps[tapTimestamps.length - 1] = System.currentTimeMillis();
    }

    private void showAdvancedToolsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.advanced_tools_dialog_title);
        builder.setItems(R.array.advanced_tools_choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the first choice opens diagnostics; every choice dismisses the dialog.
                if (which == 0) {
                    DiagnosticsActivity.start(getContext());
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void checkRapidTaps() {
        // For taps at 1000, 1600 and 2300 ms the span is 1300, so the dialog opens. A fourth tap
        // at 2900 also gives 1300 and opens it again.
        long duration = tapTimestamps[tapTimestamps.length - 1] - tapTimestamps[0];
        if (duration < 1500) {
            showAdvancedToolsDialog();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout
        View root = inflater.inflate(R.layout.fragment_configuration_setting, container, false);
        setTitleRes(R.string.setting_configuration);
        bindButtons(root);
        return root;
    }

}
