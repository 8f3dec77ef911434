/*
 * Builds the calling options settings screen: an automute switch, three radio-style lists (call
 * capability over cellular, registration mode, callback number) and a dialog for entering an
 * alternate callback number. Each list uses CallOptionsAdapter with a mode number (0 capability, 1
 * registration, 2 callback), and getCallingModeSelection maps that mode to the row that is
 * checked, using the values stored in SettingsDelegate. Click handlers write the choice back to
 * SettingsDelegate and, for registration mode and video, also to the TelephonyController. The
 * service references are fetched in onAttach and must exist before onCreateView builds the lists.
 * The fragment listens to telephony events between onStart and onStop and refreshes the cellular
 * status panel when the connection status changes.
 */
package com.cisco.jabber.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.compat.KeyboardUtils;
import app.startup.DialogUtils;
import app.telephony2.TelephonyServiceListener;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.telephonyservicemodule.PreferredRegistrationMode;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyAuthenticationStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationRequestFailureReasonCode;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet;
import com.cisco.jabber.service.telephony.CallController;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.widget.SwitchCompatView;

import java.util.ArrayList;

/**
 * CallingOptionsFragment provides settings for configuring calling ability, registration mode (Dual VoIP/Cellular),
 * and callback settings.
 */
public class CallingOptionsFragment extends BaseSettingFragment implements TelephonyServiceListener {
    /**
     * Stored settings that every list reads and writes; assigned in onAttach, so it is null until
     * the fragment is attached.
     */
    private SettingsDelegate configDelegate;
    /**
     * Receives the new registration mode, video refresh requests and the listener registration in
     * onStart and onStop.
     */
    private TelephonyController telephonyService;
    /**
     * Queried only by updateCellularStatus for the DVO configuration and the callback number.
     */
    private CallController telephonyState;
    private ListView callOptionsList;
    private ListView callbackNumberList;
    private TextView callOptionsDesc;
    private TextView alternateNumberValue;
    private View callbackNumberLayout;
    private View alternateNumberLayout;
    private EditText alternateNumberEdit;
    /**
     * Either the configured default callback number or the localized not-configured text. It is
     * set by buildCallbackNumberOptions, and updateCallbackSummary calls equals on it, so the
     * callback list must be built before the summary is updated.
     */
    private String callbackNumberText;
    /**
     * This view and the next are the two status panels switched by updateCellularStatus; at most
     * one is visible at a time.
     */
    private View callingEnabledView;
    private View callingDisabledView;
    private ListView capabilityOptionsList;
    private TelephonyFeatureSet featureSetService;

    /**
     * True until a saved state says otherwise; onStart calls syncConversations only while it is
     * true.
     */
    private boolean firstCreation = true;

    /**
     * One list row: a title and an optional description, which may be an empty string.
     */
    private static class CallOption {
        private String title;
        private String description;

        private CallOption(String title, String description) {
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Shared adapter for all three lists; mode picks which stored setting decides the checked row
     * (see getCallingModeSelection).
     */
    private class CallOptionsAdapter extends ArrayAdapter<CallOption> {

        private final ArrayList<CallOption> options;
        private final int mode;

        private CallOptionsAdapter(Context context, int resource, ArrayList<CallOption> options, int mode) {
            super(context, resource, options);
            this.options = options;
            this.mode = mode;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused as is; a new row is inflated without attaching it, because
            // the list attaches it.
            View currentItem = convertView;
            if (currentItem == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                currentItem = inflater.inflate(R.layout.call_options_radio_list_item, parent, false);
            }

            CallOption option = options.get(position);

            TextView title = currentItem.findViewById(R.id.call_option_text);
            title.setText(option.title);

            // The description view is written only when the option has a description; the
            // capability rows all pass "".
            if (!TextUtils.isEmpty(option.description)) {
                TextView desc = currentItem.findViewById(R.id.call_option_desc);
                desc.setText(option.description);
            }

            RadioButton radio = currentItem.findViewById(R.id.call_option_radio_button);
            // The checked state is recomputed from stored settings each time a row is bound, so
            // the else branch is needed to clear a recycled row that was checked before.
            if (position == getCallingModeSelection(mode)) {
                radio.setChecked(true);
            } else {
                radio.setChecked(false);
            }

            return currentItem;
        }
    }

    /**
     * Registration mode options: Internet calling / DVO / Auto select
     */
    private ArrayList<CallOption> buildCapabilityOptions() {
        // Row order is fixed: 0 DualVoip, 1 DualCellular, 2 DualAuto. getCallingModeSelection(1),
        // saveRegistrationMode and updateCallbackSummary all use these indices.
        ArrayList<CallOption> options = new ArrayList<>();

        Resources res = getActivity().getResources();
        options.add(new CallOption(res.getString(R.string.dvo_internet_calling_option_txt), res.getString(R.string.dvo_internet_calling_txt_desc)));
        options.add(new CallOption(res.getString(R.string.dvo_option_txt), res.getString(R.string.dvo_txt_desc)));
        options.add(new CallOption(res.getString(R.string.dvo_auto_select_option_txt), res.getString(R.string.dvo_auto_select_desc)));

        return options;
    }

    private ArrayList<CallOption> buildCallbackNumberOptions() {
        ArrayList<CallOption> options = new ArrayList<>();

        Resources res = getActivity().getResources();
        // Starts as the not-configured text and is replaced only by a non-empty stored default
        // number.
        callbackNumberText = res.getString(R.string.dvo_not_configured);

        if (!TextUtils.isEmpty(configDelegate.getDvoCallbackNumber())) {
            callbackNumberText = configDelegate.getDvoCallbackNumber();
        }

        // Row 0 is the default number and row 1 is the alternate; onCallbackOptionSelected and
        // getCallingModeSelection(2) use the same indices.
        options.add(new CallOption(callbackNumberText, res.getString(R.string.dvo_default_callback_number_desc)));
        options.add(new CallOption(res.getString(R.string.dvo_use_alternate_callback_number), res.getString(R.string.dvo_use_alternate_callback_number_desc)));

        return options;
    }

    /**
     * Returns the row to check for a list mode, or -1 for none. Mode 1 compares the stored
     * registration string with each enum's toString. Mode 2 returns 1 when the alternate number is
     * in use, otherwise 0. Mode 0 checks VoIP-on-mobile-data-disabled first, so when both that
     * flag and the video flag are set the result is 2, not 1. Any other mode gives -1.
     */
    private int getCallingModeSelection(int mode) {
        if (mode == 1) {
            // The stored string must not be null, because equals is called on it; an unknown
            // string gives -1, and then no registration row is checked.
            String regMode = configDelegate.getRegistrationMode();
            if (regMode.equals(PreferredRegistrationMode.DualVoip.toString())) {
                return 0;
            }
            else if (regMode.equals(PreferredRegistrationMode.DualCellular.toString())) {
                return 1;
            }
            else if (regMode.equals(PreferredRegistrationMode.DualAuto.toString())) {
                return 2;
            } else {
                return -1;
            }
        } else if (mode == 2) {
            if (configDelegate.isAlternateCallbackNumber()) {
                return 1;
            } else {
                return 0;
            }
        } else if (mode == 0) {
            if (configDelegate.isVoipOnMobileDataDisabled())
                return 2;
            else if (configDelegate.isVideoMobileNetworksEnabled()) {
                return 1;
            }
            else {
                return 0;
            }
        }
        return -1;
    }

    /***
     * Bind Automute checkbox state and changes.
     */
    private void setupAutomuteOptions(View view) {
        // The title view lives inside the included automute block, so it is found through that
        // block.
        TextView title = view.findViewById(R.id.call_automute_options).findViewById(R.id.title);
        title.setText(R.string.setting_call_automute_title);

        SwitchCompatView automuteSwitch = view.findViewById(R.id.switchAutomute);
        // The switch shows the stored value, and each toggle writes straight to the settings with
        // no confirmation.
        automuteSwitch.setChecked(configDelegate.isAudioMutedByDefault());
        automuteSwitch.setOnCheckedChangeListener(new SwitchCompatView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View buttonView, boolean isChecked) {
                configDelegate.setAudioMutedByDefault(isChecked);
            }
        });
    }

    /***
     * Binding Calling Options
     */
    private void setupCapabilityOptions(View view) {

        // Override capability text to calling over cellular;
        TextView title = view.findViewById(R.id.call_audio_video_options).findViewById(R.id.title);
        // The shared title view is given the over-cellular wording.
        title.setText(R.string.setting_call_capability_over_cellular_network);

        // Kept in a field because selectCapabilityOption clears radios on this list later.
        capabilityOptionsList = view.findViewById(R.id.call_audio_video_options_listview);

        // Audio only / Audio & Video / Disable
        CallOptionsAdapter adapter = new CallOptionsAdapter(getActivity(), R.layout.call_options_radio_list_item,
                buildCallingModeOptions(), 0);

        capabilityOptionsList.setAdapter(adapter);
        // Fixes the list height to the sum of its rows, so every row is laid out as a child;
        // clearRadioSelection and selectCapabilityOption rely on that.
        setListHeightToContent(capabilityOptionsList);

        capabilityOptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // ArrayAdapter uses the position as the item id, so id is the row index 0 to 2.
                int modeToSwitch = (int) id;
                switch (modeToSwitch) {
                    // Audio only applies at once with no dialog: the video flag is cleared and
                    // both VoIP-disabled flags are set to false.
                    case 0:
                        // Audio only
                        setAudioVideoOverCellular(false);
                        setVideoOverCellular(false);
                        setCallingEnabled(false);
                        selectCapabilityOption(view);
                        break;

                    // Settings change and the radio moves only inside the dialog's OK handler;
                    // until then the previously checked row stays.
                    case 1:
                        // Audio & Video
                        DialogUtils.showOkDialog(getActivity(), getString(R.string.setting_call_capability_audio_and_video),
                                getString(R.string.video_mobile_networks_warning), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        setAudioVideoOverCellular(true);
                                        setVideoOverCellular(false);
                                        setCallingEnabled(false);
                                        selectCapabilityOption(view);
                                    }
                                });
                        break;

                    // Disabling leaves the video flag unchanged and sets both VoIP-disabled flags;
                    // getCallingModeSelection(0) then reports row 2, whatever the video flag
                    // holds.
                    case 2:
                        // Disable
                        DialogUtils.showOkDialog(getActivity(), getString(R.string.setting_call_capability_disable_call_function),
                                getString(R.string.disable_call_function_over_cellular_networks_warning), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        setVideoOverCellular(true);
                                        setCallingEnabled(true);
                                        selectCapabilityOption(view);
                                    }
                                });
                        break;
                }
            }
        });
    }

    /**
     * Setup Dual VoIP/Cellular options
     */
    private void setupCallOptions(View view) {

        // The registration-mode section and the callback section below it share this setup because
        // the summary and callback visibility depend on each other.
        TextView title = view.findViewById(R.id.call_options).findViewById(R.id.title);
        title.setText(R.string.calling_options_when_placing_jabber_calls);
        callOptionsDesc = view.findViewById(R.id.call_options_desc);

        callbackNumberLayout = view.findViewById(R.id.dvo_callback_number_layout);
        title = view.findViewById(R.id.dvo_callback_number_title).findViewById(R.id.title);
        title.setText(R.string.dvo_callback_number_txt);

        callbackNumberList = view.findViewById(R.id.callback_number_listview);
        // Built before updateCallbackVisibility runs at the end of this method, so
        // callbackNumberText is already set when the summary compares it.
        CallOptionsAdapter callbackAdapter = new CallOptionsAdapter(getActivity(), R.layout.call_options_radio_list_item,
                buildCallbackNumberOptions(), 2);

        callbackNumberList.setAdapter(callbackAdapter);
        setListHeightToContent(callbackNumberList);

        callbackNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The radios are updated by hand because the adapter recomputes checked states
                // only when it rebinds rows.
                clearRadioSelection(callbackNumberList);
                RadioButton radio = view.findViewById(R.id.call_option_radio_button);
                radio.setChecked(true);
                // The row index decides between the default number and the alternate number.
                onCallbackOptionSelected((int) id);
            }
        });

        alternateNumberLayout = view.findViewById(R.id.dvo_alternate_callback_number_layout);
        alternateNumberValue = view.findViewById(R.id.dvo_alternate_callback_number_value);
        title = view.findViewById(R.id.dvo_alternate_callback_number_title).findViewById(R.id.title);
        title.setText(R.string.dvo_alternate_callback_number_title);

        // Tapping the shown alternate number reopens the edit dialog, prefilled with the stored
        // value.
        alternateNumberValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlternateNumberDialog();
            }
        });

        callOptionsList = view.findViewById(R.id.call_options_listview);

        // Mode 1 makes the checked row follow the stored registration mode.
        CallOptionsAdapter callOptionsAdapter = new CallOptionsAdapter(getActivity(), R.layout.call_options_radio_list_item,
                buildCapabilityOptions(), 1);

        callOptionsList.setAdapter(callOptionsAdapter);
        setListHeightToContent(callOptionsList);

        callOptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                clearRadioSelection(callOptionsList);
                RadioButton radio = view.findViewById(R.id.call_option_radio_button);
                radio.setChecked(true);

                int n = (int) id;
                // Persists the choice and pushes it to the telephony controller before the summary
                // is refreshed below.
                saveRegistrationMode(n);

                // if tablet update fragment
                if (isTablet()) {
                    SettingsActivity.start(getContext(), SettingId.calling_options_settings);
                }

                // Re-evaluates the callback section's visibility and the summary line for the
                // newly stored mode.
                updateCallbackSummary();
            }
        });

        // Needs alternateNumberLayout, alternateNumberValue and callOptionsDesc, all found above;
        // the status panels found below are used only later, from onStart.
        updateCallbackVisibility();

        callingEnabledView = view.findViewById(R.id.calling_options_enabled);
        callingDisabledView = view.findViewById(R.id.calling_options_disabled);
    }

    /**
     * Hides the soft keyboard 100 ms later, through a Handler on the current thread's looper.
     */
    private void hideKeyboardDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.hideKeyboard(getActivity());
            }
        }, 100);
    }

    /**
     * Opens the soft keyboard for the field 100 ms later; called right after the dialog is shown.
     */
    private void showKeyboardDelayed(final EditText editText) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        }, 100);
    }

    /**
     * Each row is measured with an unspecified size (MeasureSpec 0) and the row heights plus the
     * dividers between rows are added. For example, three rows of 60 px with 2 px dividers give
     * 180 + 2 × 2 = 184 px. A list without an adapter is left unchanged.
     */
    private void setListHeightToContent(ListView listView) {
        Adapter adapter = listView.getAdapter();
        if (adapter == null)
            return;

        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Index 0 to 2 maps to DualVoip, DualCellular and DualAuto. For any other index the stored
     * setting is not written, but the controller is still given the initial DualVoip value.
     */
    private void saveRegistrationMode(int index) {

        // configurations
        PreferredRegistrationMode regMode = PreferredRegistrationMode.DualVoip;

        if (index == 0) {
            configDelegate.setRegistrationMode(PreferredRegistrationMode.DualVoip.toString());
            regMode = PreferredRegistrationMode.DualVoip;

        } else if (index == 1) {
            configDelegate.setRegistrationMode(PreferredRegistrationMode.DualCellular.toString());
            regMode = PreferredRegistrationMode.DualCellular;

        } else if (index == 2) {
            configDelegate.setRegistrationMode(PreferredRegistrationMode.DualAuto.toString());
            regMode = PreferredRegistrationMode.DualAuto;
        }

        telephonyService.setRegistrationMode(regMode);
    }

    /**
     * Adds nothing to the base class.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the alternate number as in use and stores the typed text untrimmed; Save cannot be
     * pressed while the trimmed text is empty.
     */
    protected void saveAlternateNumber() {
        configDelegate.setAlternateCallbackNumber(true);
        String altNumber = alternateNumberEdit.getText().toString();
        configDelegate.setAltDvoCallbackNumber(altNumber);
    }

    @SuppressLint("InflateParams")
    private void showAlternateNumberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater li = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = li.inflate(R.layout.settings_dvo_edit_alternate_number_dialog, null);

        builder.setView(view)
               .setTitle(R.string.dvo_use_alternate_number_title)
               .setPositiveButton(R.string.general_save_std, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       saveAlternateNumber();
                       dialog.dismiss();
                   }
               })
                .setNegativeButton(R.string.dvo_alt_callback_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only moves the radio back to row 0 when no alternate number is stored;
                        // the stored flag is not changed here.
                        ensureCallbackSelection();
                        dialog.dismiss();
                    }
                });
        final AlertDialog alertDialog = builder.create();

        // This runs after Save, after Cancel and after any other dismissal, so visibility and
        // summary always reflect what is stored.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                updateCallbackVisibility();
                hideKeyboardDelayed();
            }
        });

        alertDialog.show();

        // The field is read after show(), and the dialog's buttons exist only once the dialog is
        // shown, which getButton below depends on.
        alternateNumberEdit = view.findViewById(R.id.alternate_callback_num_value);

        String altNum = configDelegate.getAltDvoCallbackNumber();
        alternateNumberEdit.setText(altNum);
        // Places the cursor at the end of the prefilled number; the stored number must not be
        // null.
        alternateNumberEdit.setSelection(altNum.length());

        showKeyboardDelayed(alternateNumberEdit);

        final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Disable the dialog's positive button if input is blank.
        if (TextUtils.isEmpty(alternateNumberEdit.getText().toString())) {
            // Save starts disabled when there is no stored number to prefill.
            positiveButton.setEnabled(false);
        }

        alternateNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text that is blank after trimming, such as "  ", disables Save; any other text
                // enables it.
                if (editable != null && editable.toString().trim().length() ==0) {
                    positiveButton.setEnabled(false);
                } else {
                    positiveButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Row 0 hides the alternate row and stores that the default is used. Row 1 with a stored
     * number turns the alternate on and shows it. Row 1 without one opens the dialog, and the flag
     * becomes true only if Save is pressed.
     */
    private void onCallbackOptionSelected(int pos) {
        if (pos == 0) {
            alternateNumberLayout.setVisibility(View.GONE);
            configDelegate.setAlternateCallbackNumber(false);
        } else if (pos == 1) {
            if (!TextUtils.isEmpty(configDelegate.getAltDvoCallbackNumber())) {
                configDelegate.setAlternateCallbackNumber(true);
                alternateNumberLayout.setVisibility(View.VISIBLE);
                alternateNumberValue.setText(configDelegate.getAltDvoCallbackNumber());
            } else {
                showAlternateNumberDialog();
            }
        }
    }

    /**
     * The callback section is hidden when the mode is DualVoip (row 0) or when no default callback
     * number exists. When the registration mode is recognised, the summary line shows its title
     * and description.
     */
    @SuppressLint("SetTextI18n")
    private void updateCallbackSummary() {
        // The check for DualVoip uses the same row index as the registration list.
        int selection = getCallingModeSelection(1);
        // The callback section is hidden for DualVoip or when the default number text equals the
        // not-configured string.
        if (selection == 0 ||
            callbackNumberText.equals(getActivity().getResources().getString(R.string.dvo_not_configured))) {
            callbackNumberLayout.setVisibility(View.GONE);
        } else {
            callbackNumberLayout.setVisibility(View.VISIBLE);
        }

        // For -1 the previous summary text is left as it was.
        if (selection >= 0) {
            // The options are rebuilt only to read their localized title and description;
            // selection is 0 to 2 here, so the index is valid.
            CallOption option = buildCapabilityOptions().get(selection);
            callOptionsDesc.setText(option.title + ": " + option.description);
        }
    }

    /**
     * Shows the alternate-number row only while the alternate is in use, updates its text when a
     * number is stored, and then refreshes the summary.
     */
    private void updateCallbackVisibility() {
        // callback number visibility
        if (configDelegate.isAlternateCallbackNumber()) {
            alternateNumberLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(configDelegate.getAltDvoCallbackNumber())) {
                alternateNumberValue.setText(configDelegate.getAltDvoCallbackNumber());
            }
        } else {
            alternateNumberLayout.setVisibility(View.GONE);
        }

        updateCallbackSummary();
    }

    /**
     * With DVO configured and the device able to make phone calls, the disabled panel shows when
     * the callback number is empty and the enabled panel shows otherwise. In every other case both
     * panels are hidden. requireContext throws if the fragment is not attached.
     */
    private void updateCellularStatus() {
        if (telephonyState.isDVOConfigured() && JabberUtils.hasTelephony(requireContext()) &&
            TextUtils.isEmpty(telephonyState.getCallbackNumber())) {
            callingEnabledView.setVisibility(View.GONE);
            callingDisabledView.setVisibility(View.VISIBLE);
        } else if (telephonyState.isDVOConfigured() && JabberUtils.hasTelephony(requireContext()) &&
                   !TextUtils.isEmpty(telephonyState.getCallbackNumber())){
            callingEnabledView.setVisibility(View.VISIBLE);
            callingDisabledView.setVisibility(View.GONE);
        } else {
            callingEnabledView.setVisibility(View.GONE);
            callingDisabledView.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the given value as the policy flag for VoIP over mobile data.
     */
    private void setCallingEnabled(boolean status) {
        configDelegate.setVoipOnMobileDataPolicyDisabled(status);
    }

    /**
     * Stores the given value as the user flag for VoIP over mobile data.
     */
    private void setVideoOverCellular(boolean status) {
        configDelegate.setVoipOnMobileDataDisabledByUser(status);
    }

    /**
     * Stores the video flag and asks the controller to refresh its video state.
     */
    private void setAudioVideoOverCellular(boolean status) {
        configDelegate.setVideoMobileNetworksEnabled(status);
        telephonyService.refreshVideoState();
    }

    /**
     * Moves the checked radio to the given row of the capability list.
     */
    private void selectCapabilityOption(View view) {
        clearRadioSelection(capabilityOptionsList);
        RadioButton radio = view.findViewById(R.id.call_option_radio_button);
        radio.setChecked(true);
    }

    /**
     * After a cancelled dialog with no stored alternate number, the radio goes back to row 0 so it
     * does not point at a missing number.
     */
    private void ensureCallbackSelection() {
        if (TextUtils.isEmpty(configDelegate.getAltDvoCallbackNumber())) {
            clearRadioSelection(callbackNumberList);
            // Child 0 is the first row here because the full-height list lays out every row.
            View view = callbackNumberList.getChildAt(0);
            RadioButton radio = view.findViewById(R.id.call_option_radio_button);
            radio.setChecked(true);
        }
    }

    /**
     * getChildAt counts laid-out children, so it matches adapter positions only while every row is
     * a child, as with these full-height lists.
     */
    private void clearRadioSelection(ListView listView) {
        // Clear all radio selection
        int count = listView.getAdapter().getCount();
        for (int index = 0; index < count; index++) {
            View listView1;
            listView1 = listView.getChildAt(index);
            RadioButton radio = listView1.findViewById(R.id.call_option_radio_button);
            radio.setChecked(false);
        }
    }

    /**
     * Row order matches mode 0 and the capability click switch: 0 audio only, 1 audio and video, 2
     * disabled.
     */
    private ArrayList<CallOption> buildCallingModeOptions() {
        ArrayList<CallOption> options = new ArrayList<>();
        Resources res = getActivity().getResources();
        options.add(new CallOption(res.getString(R.string.setting_call_capability_audio_only), ""));
        options.add(new CallOption(res.getString(R.string.setting_call_capability_audio_and_video), ""));
        options.add(new CallOption(res.getString(R.string.setting_call_capability_disable_call_function), ""));
        return options;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setTitleRes(R.string.calling_options);

        // The automute and capability setups each get their own sub-block, while setupCallOptions
        // searches the whole view.
        View view = inflater.inflate(R.layout.fragment_settings_calling_options, container, false);

        // Setup auto mute options UI.
        setupAutomuteOptions(view.findViewById(R.id.settings_call_automute_options));

        // Setup Calling UI.
        setupCapabilityOptions(view.findViewById(R.id.settings_call_video_options));

        // Setup dual VOIP mode UI.
        setupCallOptions(view);

        return view;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        // All four services are fetched here, before onCreateView, because the setup methods read
        // configDelegate while building the lists.
        configDelegate = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
        telephonyService = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
        telephonyState = JcfServiceManager.getInstance().getTelephonyServiceManager().getCallController();
        featureSetService = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // A restored state always holds false, so a recreated fragment skips the conversation
            // sync.
            firstCreation = savedInstanceState.getBoolean("first_creation");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always false, so only the very first start performs the sync.
        outState.putBoolean("first_creation", false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listening is limited to the started state and matched by the removal in onStop.
        telephonyService.addConversationListener(this);

        if (firstCreation) {
            // Runs only on the first start, not after the fragment is restored from saved state.
            featureSetService.syncConversations();
        }

        // Runs on every start so the panels match the current DVO and callback state.
        updateCellularStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        telephonyService.removeConversationListener(this);
    }

    /**
     * Only connection status changes affect this screen; this callback and the other empty
     * callbacks do nothing.
     */
    @Override
    public void onConnectionFailed(TelephonyDeviceConnectionFailureReason reason) {

    }

    @Override
    public void onLineCountChanged(int count) {

    }

    @Override
    public void onAuthenticationChanged(TelephonyAuthenticationStatus status) {

    }

    @Override
    public void onCapabilitiesChanged(boolean voiceCapable, boolean videoCapable) {

    }

    @Override
    public void onConnectionStatusChanged2(TelephonyDeviceConnectionStatus status) {
        // Connection changes can change the DVO and callback state, so the status panels are
        // evaluated again.
        updateCellularStatus();
    }

    @Override
    public void onConversationsChanged(TelephonyConversationVector added, TelephonyConversationVector removed) {

    }

    @Override
    public void onConversationRequestFailed(TelephonyConversationRequestFailureReasonCode reason, String contactId) {

    }

    @Override
    public void onServiceReset() {

    }

    @Override
    public void onConversationListChanged(TelephonyConversationVector added, TelephonyConversationVector removed) {
    }

    @Override
    public void onRegistrationChanged(boolean serviceState, String message) {

    }
}
