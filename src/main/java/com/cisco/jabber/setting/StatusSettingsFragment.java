/*
 * Builds the status settings screen by adding rows at runtime to a list from the binding: an
 * automatic sign-out row and an auto-away row, each shown only under certain configuration. Each
 * row shows the current choice as a summary, indexing a string array with a value read from the
 * settings delegate. Tapping a row opens a single-choice dialog over the same array, and picking
 * an item stores its index, closes the dialog and refreshes the summary. statusConfig is set at
 * the start of onCreateView before any row is built, and each summary field is assigned only when
 * its row exists.
 */
package com.cisco.jabber.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.service.fcm.PushTokenManager;
import com.cisco.jabber.utils.ChatUtils;
import app.ui.binding.PrefHeaderBinding;
import app.ui.binding.SettingsStatusBinding;

public class StatusSettingsFragment extends BaseSettingFragment {

    private SettingsStatusBinding binding;
    /**
     * Filled when the matching row is built and reused by the choice handler, so the stored index
     * and the label shown come from the same array.
     */
    private String[] autoSignOutOptions;
    private String[] autoAwayOptions;
    private SettingsDelegate statusConfig;
    private TextView autoSignOutValue;
    private TextView autoAwayValue;

    /**
     * The stored auto-away value is used directly as an array index, so it must lie between 0 and
     * the array length minus one, or the summary lookup throws.
     */
    private View createAutoAwayRow(LayoutInflater inflater) {
        PrefHeaderBinding rowBinding = PrefHeaderBinding.inflate(inflater, binding.statusList, false);
        autoAwayValue = rowBinding.summary;
        rowBinding.title.setText(R.string.autoaway_time_title);
        autoAwayOptions = getResources().getStringArray(R.array.autoaway_time_list);
        int autoAwayIndex = statusConfig.getAutoAwayTime();
        rowBinding.summary.setText(autoAwayOptions[autoAwayIndex]);
        rowBinding.getRoot().setOnClickListener(this::onAutoAwayRowClick);
        // Hides the status icon of the shared header layout, which these rows do not use.
        rowBinding.statusIcon.setVisibility(View.GONE);
        return rowBinding.getRoot();
    }

    private View createAutoSignOutRow(LayoutInflater inflater) {
        PrefHeaderBinding rowBinding = PrefHeaderBinding.inflate(inflater, binding.statusList, false);
        autoSignOutValue = rowBinding.summary;
        rowBinding.title.setText(R.string.automatic_sign_out_title);
        autoSignOutOptions = getResources().getStringArray(R.array.auto_sign_out_time_list);
        int sessionIndex = statusConfig.getSessionExpiredTime();
        rowBinding.summary.setText(autoSignOutOptions[sessionIndex]);
        rowBinding.getRoot().setOnClickListener(this::onAutoSignOutRowClick);
        rowBinding.statusIcon.setVisibility(View.GONE);
        return rowBinding.getRoot();
    }

    private void onAutoAwayRowClick(View view) {
        showAutoAwayDialog();
    }

    private void onAutoSignOutRowClick(View view) {
        showAutoSignOutDialog();
    }

    /**
     * which is the position of the tapped item, the same scale that setSingleChoiceItems
     * preselected from getAutoAwayTime; for example, tapping the third item stores 2 and shows
     * autoAwayOptions[2].
     */
    private void onAutoAwayChosen(final DialogInterface dialog, int which) {
        statusConfig.setAutoAwayTime(which);
        dialog.dismiss();
        autoAwayValue.setText(autoAwayOptions[which]);
    }

    /**
     * Same flow as auto-away: the tapped position is stored as the session-expired index and then
     * used to pick the new summary label.
     */
    private void onAutoSignOutChosen(final DialogInterface dialog, int which) {
        statusConfig.setSessionExpiredTime(which);
        dialog.dismiss();
        autoSignOutValue.setText(autoSignOutOptions[which]);
    }

    /**
     * Reads the mobile force-logout timer fresh on each call; any negative value returns true,
     * while zero or more returns false.
     */
    private boolean isAutoSignOutDisabled() {
        return JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getForceLogoutTimerMobile() < 0;
    }

    private void showAutoAwayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.autoaway_time_dialog_title)
        .setSingleChoiceItems(R.array.autoaway_time_list, statusConfig.getAutoAwayTime(), this::onAutoAwayChosen);
        AlertDialog dialog = builder.show();
        // Tapping outside cancels the dialog without calling the choice handler, so the stored
        // value and summary stay unchanged.
        dialog.setCanceledOnTouchOutside(true);
    }

    private void showAutoSignOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.automatic_sign_out_dialog_title)
        .setSingleChoiceItems(R.array.auto_sign_out_time_list, statusConfig.getSessionExpiredTime(), this::onAutoSignOutChosen);
        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fetched first because both row builders and the dialogs read from this delegate.
        statusConfig = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();

        binding = SettingsStatusBinding.inflate(inflater, container, false);

        // When the accessible presence icon option is on or settings are restricted, neither row
        // is added and the list stays empty.
        if (!JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isAccessiblePresenceIcon()
            && !JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isRestricted()) {
            // The sign-out row is added only when the force-logout timer is negative.
            if (isAutoSignOutDisabled()) {
                binding.statusList.addView(createAutoSignOutRow(inflater));
            }
            // The auto-away row appears only while IM push is off.
            if (!PushTokenManager.getInstance().isImPushEnabled()) {
                binding.statusList.addView(createAutoAwayRow(inflater));
            }
        }

        setTitleRes(R.string.settings_status);

        return binding.getRoot();
    }
}
