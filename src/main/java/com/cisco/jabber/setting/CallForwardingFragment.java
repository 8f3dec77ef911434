/*
 * Shows the telephony line's call forwarding target as a single-choice list and lets the user
 * change it. The rows are disable, voicemail when the call service is active, each mobile or home
 * number the line offers, and at most one custom number kept in settings. buildOptionList builds
 * the row options and a parallel modes list, so a row position indexes its mode, and a tap maps
 * that mode to a request on the line delegate. Line and status changes come back through listeners
 * that are added in onResume and removed in onPause, and each refresh rebuilds the rows. A dialog
 * adds, edits and deletes the custom number, and its results arrive in onForwardNumberSet and
 * onForwardNumberDeleted.
 */
package com.cisco.jabber.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumber;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberType;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyCallForwardState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet.TelephonyStatusListener;
import com.cisco.jabber.service.telephony.TelephonyLineDelegate;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.setting.ResultDialogFragment.StartupListener;
import app.telephony2.CallActionListener;
import telemetry.TelemetryReporter;

import java.util.ArrayList;
import java.util.Collections;

public class CallForwardingFragment extends BaseSettingFragment implements CallActionListener, TelephonyStatusListener, StartupListener {
    /**
     * Static, so every instance shares this value and it outlives a single fragment. It holds one
     * of the mode strings, or the empty string before a mode is known. getCurrentMode falls back
     * to it while the line's state matches no mode.
     */
    private static String selectedOption = "";

    private TelephonyLineDelegate telephonyLine;
    private SettingsDelegate forwardingConfig;
    private TelephonyFeatureSet featureSets;

    private LinearLayout mainLayout;
    private View hintArea;
    private ProgressBar loadingIcon;
    private ImageView failIcon;
    private TextView hintText;
    private TextView connectFailHintText;
    private ListView listView;
    private View addNumberItem;
    private CallForwardingAdapter adapter;
    /**
     * Mode of each adapter row. Index i here is the mode of row i, because buildOptionList adds to
     * both lists together. It is cleared and refilled on every rebuild.
     */
    private ArrayList<String> modes = new ArrayList<String>();
    // Which row of its mode the user tapped, counted from 0 among rows sharing that mode.
    private int tappedTypeIndex;

    /**
     * Created when the fragment is constructed and used only to delay refreshes after call events.
     */
    private Handler handler = new Handler();
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The delay can outlast the fragment's attachment, so the refresh is skipped once the
            // fragment is no longer added and its views and activity may be gone.
            if (isAdded())
                refreshCallForwardingState(true);
        }
    };

    /**
     * Rows always come in this order: disable, voicemail if available, the line's mobile and home
     * numbers in list order, then at most one number row. Example: with voicemail available, line
     * numbers [Mobile A, Work B, Home C] and nothing stored, modes becomes [DISABLE, VOICEMAIL,
     * MOBILE, HOME]. B gets no row because its type is neither Mobile nor Home.
     */
    private ArrayList<ForwardOption> buildOptionList() {
        ArrayList<ForwardOption> list = new ArrayList<ForwardOption>();
        Resources res = getActivity().getResources();
        modes.clear();

        list.add(new ForwardOption(res.getString(R.string.call_forwarding_disablecallforwarding), ""));
        modes.add("DISABLE");

        if (isVoicemailAvailable()) {
            list.add(new ForwardOption(res.getString(R.string.call_forwarding_voicemail), ""));
            modes.add("VOICEMAIL");
        }

        PhoneNumberVector homeMobileNumbers = telephonyLine.getCallForwardNumbers();
        if (homeMobileNumbers != null) {
            for (int i = 0 ; i < homeMobileNumbers.size(); i++) {
                PhoneNumber homeMobileNumber = homeMobileNumbers.get(i);
                // Null entries and other types are skipped both here and in removeMobileNumbers
                // and removeHomeNumbers. That keeps the count among rows of one mode equal to the
                // count among numbers of that type.
                if (homeMobileNumber != null) {
                    if (homeMobileNumber.getType() == PhoneNumberType.Mobile) {
                        list.add(new ForwardOption(res.getString(R.string.call_forwarding_mobile) + ": " + homeMobileNumber.getNumber(), ""));
                        modes.add("MOBILE");
                    } else if (homeMobileNumber.getType() == PhoneNumberType.Home) {
                        list.add(new ForwardOption(res.getString(R.string.call_forwarding_home) + ": " + homeMobileNumber.getNumber(), ""));
                        modes.add("HOME");
                    }
                }
            }
        }

        // The line's current number target takes precedence over the stored one. The label falls
        // back to the number when no name exists, and the value is always the number, which the
        // edit icon later passes to the dialog.
        if (isNumberForward()) {
            if (!TextUtils.isEmpty(telephonyLine.getCallForwardName())) {
                list.add(new ForwardOption(telephonyLine.getCallForwardName(), telephonyLine.getCallForwardNumber()));
            } else {
                list.add(new ForwardOption(telephonyLine.getCallForwardNumber(), telephonyLine.getCallForwardNumber()));
            }
            modes.add("NUMBER");

        } else if (hasForwardNumber()) {
            if (hasNumberName()) {
                list.add(new ForwardOption(forwardingConfig.getCallForwardingName(), forwardingConfig.getCallForwardingNumber()));
            } else {
                list.add(new ForwardOption(forwardingConfig.getCallForwardingNumber(), forwardingConfig.getCallForwardingNumber()));
            }
            modes.add("NUMBER");
        }

        return list;
    }

    /**
     * Checks run in this order. Any other state, such as InProgress, returns the last selection
     * unchanged, so the radio button stays on the user's choice while the request is pending.
     */
    private String getCurrentMode() {
        if (isVoicemailForward()) {
            return "VOICEMAIL";
        } else if (isMobileForward()) {
            return "MOBILE";
        } else if (isHomeForward()) {
            return "HOME";
        } else if (isNumberForward()) {
            return "NUMBER";
        } else if (isDoNotForward()) {
            return "DISABLE";
        }

        return selectedOption;
    }

    private boolean isDoNotForward() {
        return telephonyLine.getCallForwardState() == TelephonyCallForwardState.DoNotForward;
    }

    private boolean isHomeForward() {
        return telephonyLine.getCallForwardState() == TelephonyCallForwardState.Home;
    }

    private boolean isInProgress() {
        return telephonyLine.getCallForwardState() == TelephonyCallForwardState.InProgress;
    }

    private boolean isMobileForward() {
        return telephonyLine.getCallForwardState() == TelephonyCallForwardState.Mobile;
    }

    private boolean isNumberForward() {
        return telephonyLine.getCallForwardState() == TelephonyCallForwardState.Number;
    }

    private boolean isVoicemailForward() {
        return telephonyLine.getCallForwardState() == TelephonyCallForwardState.Voicemail;
    }

    private boolean hasNumberName() {
        return !TextUtils.isEmpty(forwardingConfig.getCallForwardingName());
    }

    private boolean hasForwardNumber() {
        return !TextUtils.isEmpty(forwardingConfig.getCallForwardingNumber());
    }

    private boolean isVoicemailAvailable() {
        return featureSets.isCallServiceActive();
    }

    private void showConnectFailure() {
        connectFailHintText.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
    }

    /**
     * isNotResume is false from onResume and after a stored number is deleted. In those cases a
     * failed forward does not show its failure hint again, and only the plain list appears.
     */
    private void refreshCallForwardingState(boolean isNotResume) {
        TelephonyCallForwardState status = telephonyLine.getCallForwardState();
        Logger.info(Logger.LoggerModule.JABBER, this, "CallForwarding", "call forwarding status: %s, call forwarding fail: %b", status.toString(), telephonyLine.isCallForwardFailed());
        connectFailHintText.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);

        // Inform user if the request is in progress or has failed.
        // The list is disabled while a request is in progress.
        if (isInProgress() && !telephonyLine.isCallForwardingDisabled()) {
            hintArea.setVisibility(View.VISIBLE);
            loadingIcon.setVisibility(View.VISIBLE);
            failIcon.setVisibility(View.GONE);
            hintText.setText(R.string.call_forwarding_inprogress);
            listView.setEnabled(false);
        } else if (isDoNotForward() && telephonyLine.isCallForwardFailed() && isNotResume) {
            hintArea.setVisibility(View.VISIBLE);
            loadingIcon.setVisibility(View.GONE);
            failIcon.setVisibility(View.VISIBLE);
            hintText.setText(getForwardFailMessage());
            listView.setEnabled(true);
        } else {
            hintArea.setVisibility(View.GONE);
            listView.setEnabled(true);
        }

        // Only one custom number is kept, so the add-number footer is hidden whenever settings
        // hold one or the line already forwards to a number.
        if (hasForwardNumber() || isNumberForward()) {
            addNumberItem.setVisibility(View.GONE);
        } else {
            addNumberItem.setVisibility(View.VISIBLE);
        }

        // When the line forwards to a number, store that number and name in the settings.
        if (isNumberForward()) {
            forwardingConfig.setCallForwardingNumber(telephonyLine.getCallForwardNumber());
            forwardingConfig.setCallForwardingName(telephonyLine.getCallForwardName());
        }

        // The selection is recomputed before the rows are rebuilt, so getView checks radio buttons
        // against the new mode.
        selectedOption = getCurrentMode();
        adapter.reloadOptions();
    }

    private void refreshStatusView(boolean isNotResume) {
        Logger.debug(Logger.LoggerModule.JABBER, this, "updateUI", "Call forwarding isNotResume %b, getTelephonyStatus = %s ", isNotResume, featureSets.getStatus());
        // Status 2001 shows the forwarding options, 2002 and 2004 show the connection failure hint.
        switch (featureSets.getStatus()) {
            case 2002:
            case 2004:
                showConnectFailure();
                break;
            case 2001:
                refreshCallForwardingState(isNotResume);
                break;
        }
        // This runs for every status, including ones that match no case, so the menu is rebuilt
        // even when the views stay as they were.
        invalidateMenu();
    }

    /**
     * The footer is added before setAdapter in onCreateView, an order that older Android versions
     * require. Because it is added as not selectable, a tap on it goes only to its own listener
     * and never to onItemClick, so positions there stay within modes. The dialog opens with an
     * empty number, meaning a new entry.
     */
    @SuppressLint("InflateParams")
    private void addAddNumberFooter(ListView listView) {
        addNumberItem = LayoutInflater.from(getActivity()).inflate(R.layout.call_forward_add_number_item, null);
        addNumberItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallForwardingNumberDialog.show(CallForwardingFragment.this, "");
            }
        });

        // For accessibility services, the click action gets the activate label and the footer gets
        // its own content description.
        addNumberItem.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                String description = getString(R.string.general_activate);
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, description));
                info.setContentDescription(getString(R.string.call_forwarding_add_number_acc));
            }
        });
        listView.addFooterView(addNumberItem, null, false);
    }

    /**
     * Requests forwarding to the Home-type number of the tapped row. It does
     * nothing if the line cannot forward to numbers or the list is null.
     */
    private void removeHomeNumbers() {
        if (telephonyLine.canCallForwardToNumber()) {
            PhoneNumberVector callForwardNumbers = telephonyLine.getCallForwardNumbers();
            if (callForwardNumbers != null) {
                int seen = 0;
                for (int i = 0; i < callForwardNumbers.size(); i++) {
                    PhoneNumber callForwardNumber = callForwardNumbers.get(i);
                    if (callForwardNumber != null && callForwardNumber.getType() == PhoneNumberType.Home && seen++ == tappedTypeIndex) {
                        telephonyLine.callForwardToPhoneNumber(callForwardNumber);
                        break;
                    }
                }
            }
        }
    }

    /**
     * This mirrors removeHomeNumbers for Mobile entries. Because && short-circuits, seen only
     * grows for non-null Mobile entries. Example: with [Mobile A, Home C, Mobile D] and
     * tappedTypeIndex 1, A leaves seen at 1, C is skipped, and D matches, so D gets the forward
     * request.
     */
    private void removeMobileNumbers() {
        if (telephonyLine.canCallForwardToNumber()) {
            PhoneNumberVector callForwardNumbers = telephonyLine.getCallForwardNumbers();
            if (callForwardNumbers != null) {
                int seen = 0;
                for (int i = 0; i < callForwardNumbers.size(); i++) {
                    PhoneNumber callForwardNumber = callForwardNumbers.get(i);
                    if (callForwardNumber != null && callForwardNumber.getType() == PhoneNumberType.Mobile && seen++ == tappedTypeIndex) {
                        telephonyLine.callForwardToPhoneNumber(callForwardNumber);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sends the number stored in settings, which is the value behind the number row whenever the
     * line is not already forwarding to a number.
     */
    private void enableNumberForward() {
        if (telephonyLine.canCallForwardToNumber()) {
            telephonyLine.callForwardToNumber(forwardingConfig.getCallForwardingNumber());
        }
    }

    private void enableVoicemailForward() {
        if (telephonyLine.canCallForwardToVoicemail()) {
            telephonyLine.callForwardToVoicemail();
        }
    }

    private void disableForwarding() {
        if (telephonyLine.canDisableCallForwarding()) {
            telephonyLine.disableCallForward();
        }
        // The hint is hidden only if the line already reads DoNotForward right after the request.
        // Otherwise it stays until the next refresh.
        if (telephonyLine.getCallForwardState() == TelephonyCallForwardState.DoNotForward) {
            hintArea.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // The delegates are fetched here because onCreateView and buildOptionList rely on them
        // being set. The shared selection is taken from the line unless a request is pending, in
        // which case the earlier pick is kept.
        this.telephonyLine = JcfServiceManager.getInstance().getTelephonyServiceManager().getLineDelegate();
        this.featureSets = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet();
        this.forwardingConfig = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();

        if (!isInProgress()) {
            selectedOption = getCurrentMode();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setTitleRes(R.string.call_forwarding);
        View view = inflater.inflate(R.layout.settings_call_forwarding, container, false);
        mainLayout = (LinearLayout) view.findViewById(R.id.call_forwarding_linearlayout);
        hintArea = view.findViewById(R.id.call_forwarding_hint_area);
        loadingIcon = (ProgressBar) view.findViewById(R.id.call_forwarding_loading_icon);
        failIcon = (ImageView) view.findViewById(R.id.call_forwarding_fail_icon);
        hintText = (TextView) view.findViewById(R.id.call_forwarding_hint_text);
        connectFailHintText = (TextView) view.findViewById(R.id.call_forwarding_connect_fail_hint_text);

        hintArea.setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.call_forwarding_listview);

        // buildOptionList also fills modes, which the click listener below reads by position.
        adapter = new CallForwardingAdapter(buildOptionList());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // do nothing if selected element is already what we had.Else, update the selected element.
                if (TextUtils.equals(selectedOption, modes.get(position))) {
                    return;
                }

                selectedOption = modes.get(position);
                // Example: with modes [DISABLE, VOICEMAIL, MOBILE, HOME, MOBILE], a tap on
                // position 4 counts MOBILE once in the first four entries. That gives 1, which
                // selects the second mobile number.
                tappedTypeIndex = Collections.frequency(modes.subList(0, position), modes.get(position));

                switch (modes.get(position)) {
                    case "DISABLE":
                        TelemetryReporter.sendEvent("call_forward_disable");
                        disableForwarding();
                        break;
                    case "VOICEMAIL":
                        TelemetryReporter.sendEvent("call_forward_enable");
                        enableVoicemailForward();
                        break;
                    case "MOBILE":
                        TelemetryReporter.sendEvent("call_forward_enable");
                        removeMobileNumbers();
                        break;
                    case "HOME":
                        TelemetryReporter.sendEvent("call_forward_enable");
                        removeHomeNumbers();
                        break;
                    case "NUMBER":
                        TelemetryReporter.sendEvent("call_forward_enable");
                        enableNumberForward();
                        break;
                }
                // The row is checked as soon as the request is sent, without waiting for the
                // line's reply. Later reloads check rows by selectedOption.
                listView.setItemChecked(position, true);
            }
        });

        addAddNumberFooter(listView);

        listView.setAdapter(adapter);
        // Passing true lets a failure that was already reported show its hint when the screen
        // first opens.
        refreshStatusView(true);

        return view;
    }

    @Override
    public void onPause() {
        // Listeners exist only between onResume and onPause, so callbacks never update a paused
        // screen. onResume refreshes right after adding them so changes made during the pause show
        // up.
        telephonyLine.removeListener(this);
        featureSets.removeStatusListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        telephonyLine.addListener(this);
        featureSets.addStatusListener(this);
        refreshStatusView(false);
    }

    /**
     * An empty description gives the generic failure text. A description equal to the
     * disable-failure string, ignoring case, is shown on its own. Any other description is
     * appended to the generic text after a space.
     */
    public String getForwardFailMessage() {
        String description = telephonyLine.getCallForwardingDescription(getContext());
        if (TextUtils.isEmpty(description)) {
            return getString(R.string.call_forwarding_fail);
        } else if (description.equalsIgnoreCase(getString(R.string.call_forwarding_disable_fail))) {
            return description;
        } else {
            return getString(R.string.call_forwarding_fail) + " " + description;
        }
    }

    @Override
    public void onConversationsChanged() {
    }

    @Override
    public void onTransferRequested() {
        // Each call event posts its own refresh 500 ms later, so several events close together
        // cause several refreshes.
        handler.postDelayed(refreshRunnable, 500);
    }

    @Override
    public void onHoldStarted() {
        handler.postDelayed(refreshRunnable, 500);
    }

    @Override
    public void onHoldEnded() {
        handler.postDelayed(refreshRunnable, 500);
    }

    @Override
    public void notifyStatusChanged() {
        // Status changes refresh with true, so a reported failure can show its hint.
        refreshStatusView(true);
    }

    @Override
    public void onNumberDialogCancelled(DialogFragment dialog, Bundle arguments) {

    }

    @Override
    public void onForwardNumberSet(DialogFragment dialog, Bundle arguments) {
        // The number comes from the dialog's "origin_NUMBER" argument. If the number row is
        // already selected with this same stored number, nothing is sent again.
        String number = arguments.getString("origin_NUMBER");

        if (TextUtils.equals(selectedOption, "NUMBER") && TextUtils.equals(forwardingConfig.getCallForwardingNumber(), number)) {
            Logger.info(Logger.LoggerModule.JABBER, this, "CallForwarding", "same forwarding number: [" + number + "], return");
            return;
        }

        Logger.info(Logger.LoggerModule.JABBER, this, "CallForwarding", "call forwarding to number: %s", number);
        TelemetryReporter.sendEvent("call_forward_add");

        // The name is set to the number itself, so the row shows the number. If the line later
        // reports forwarding to a number, refreshCallForwardingState stores the line's own name.
        forwardingConfig.setCallForwardingName(number);
        forwardingConfig.setCallForwardingNumber(number);

        if (telephonyLine.canCallForwardToNumber()) {
            telephonyLine.callForwardToNumber(number);
        }

        // The selection and rows update at once, even when the line cannot forward to numbers and
        // no request was sent.
        selectedOption = "NUMBER";
        adapter.reloadOptions();
        addNumberItem.setVisibility(View.GONE);
    }

    @Override
    public void onForwardNumberDeleted(DialogFragment dialog, Bundle arguments) {
        Logger.info(Logger.LoggerModule.JABBER, this, "CallForwarding", "delete call forwarding number");
        forwardingConfig.setCallForwardingName("");
        forwardingConfig.setCallForwardingNumber("");
        // If the line forwards to a number, forwarding is turned off and DISABLE is selected.
        // Otherwise a refresh rebuilds the rows without the number row, because settings are now
        // empty.
        if (isNumberForward()) {
            disableForwarding();
            selectedOption = "DISABLE";
        } else {
            refreshCallForwardingState(false);
        }

        addNumberItem.setVisibility(View.VISIBLE);
    }

    private class CallForwardingAdapter extends BaseAdapter {
        private ArrayList<ForwardOption> options;

        public CallForwardingAdapter(ArrayList<ForwardOption> options) {
            this.options = options;
        }

        private void editNumber(View v) {
            // The icon's tag holds the row value, which is the number on the number row, so the
            // dialog opens prefilled with it.
            CallForwardingNumberDialog.show(CallForwardingFragment.this, v.getTag().toString());
        }

        public void reloadOptions() {
            // This rebuilds modes too, so the list and the positions onItemClick sees change
            // together.
            options = buildOptionList();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View inputView, ViewGroup parent) {
            View view = inputView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.call_forwarding_list_item, parent, false);
            }

            ForwardOption option = options.get(position);
            TextView textView = (TextView) view.findViewById(R.id.call_forwarding_text);
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.call_forwarding_radio_button);

            textView.setText(option.label);
            ImageView editImgv = (ImageView) view.findViewById(R.id.call_forwarding_edit);
            View dividingLine = view.findViewById(R.id.dividing_line);
            editImgv.setTag(option.value);

            editImgv.setOnClickListener(v -> editNumber(v));

            // The edit icon appears only on the number row. Other rows mark theirs INVISIBLE so
            // their text keeps the same width, and all rows use GONE when no number row exists.
            // While a request is pending the icon is shown but disabled.
            if (hasForwardNumber() || isNumberForward()) {
                if (modes.get(position).equalsIgnoreCase("NUMBER")) {
                    editImgv.setVisibility(View.VISIBLE);
                    dividingLine.setVisibility(View.VISIBLE);
                    if (isInProgress()) {
                        editImgv.setEnabled(false);
                    } else {
                        editImgv.setEnabled(true);
                    }
                } else {
                    editImgv.setVisibility(View.INVISIBLE);
                    dividingLine.setVisibility(View.INVISIBLE);
                }
            } else {
                editImgv.setVisibility(View.GONE);
                dividingLine.setVisibility(View.GONE);
            }

            // Rows are matched by mode, ignoring case, so every row whose mode equals
            // selectedOption is checked.
            if (modes.get(position).equalsIgnoreCase(selectedOption)) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * label is the row text. value is the number for the number row and empty for every other row,
     * and it reaches the dialog through the edit icon's tag.
     */
    private static class ForwardOption {
        public String label;
        public String value;

        public ForwardOption(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }
}
