/*
 * Shows a settings screen that lists the remote destinations from the telephony feature set as
 * switches, and sends a change request when a row is tapped. The row switches and a hint panel
 * follow the feature set's pending request state, which can be in progress, succeeded or failed.
 * Listeners are registered in onStart and removed in onStop. Callbacks such as
 * onRemoteDestinationsLoaded, onRemoteDestinationStatusChanged and onConnectionStatusChanged2
 * update the list, the hint panel and the visibility of the options area. Two flags record whether
 * a sync was already started and whether its result has arrived, and both are kept across
 * recreation through the saved state bundle.
 */
package com.cisco.jabber.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyAuthenticationStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationRequestFailureReasonCode;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyRemoteDestinationStatus;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.widget.SwitchCompatView;

import java.util.ArrayList;

import app.telephony2.RemoteDestinationInfo;
import app.telephony2.RemoteDestinationListener;
import app.telephony2.RemoteDestinationManager;
import app.telephony2.TelephonyServiceListener;

/**
 * Implements both listener interfaces so that it can receive connection, destination-load and
 * destination-status callbacks. Most of those callbacks are left empty.
 */
public class SingleNumberReachFragment extends BaseSettingFragment implements TelephonyServiceListener, RemoteDestinationListener {

    /**
     * Inner class, so getView can read the pending request from the outer featureSetService field
     * when it draws each row.
     */
    private class SwitchOptionAdapter extends ArrayAdapter<RemoteDestinationInfo> {

        /**
         * Holds the list passed to the constructor, the same one the superclass adapter was given,
         * so getView's items.get(position) matches getCount().
         */
        private ArrayList<RemoteDestinationInfo> items;

        public SwitchOptionAdapter (Context context, int layoutId, @NonNull ArrayList<RemoteDestinationInfo> items) {
            super(context, layoutId, items);
            this.items = items;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView offers one and inflates a new one only when
            // it does not. Because of that, every field of the switch is set again below.
            View view = convertView;
            if (view == null) {
                view = ( (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) ).inflate(R.layout.call_options_swtich_list_item, parent, false);
            }

            SwitchCompatView item = view.findViewById(R.id.switcher);
            RemoteDestinationInfo entity = items.get(position);
            item.setTitleText(entity.destination);
            item.refreshTitle();
            // Makes the switch itself non-clickable, so a tap on the row reaches the list's
            // OnItemClickListener instead of flipping the switch on its own.
            item.setClickable(false);

            // Set checked according to the current state
            RemoteDestinationManager.SnrState state = featureSetService.getPendingSnr();
            // While a request is pending (progress 1), the switch is locked and shows the
            // requested value rather than the stored ringWhenDialed. Otherwise a redraw would jump
            // back to the old value before the change has been confirmed.
            if (state != null && state.getProgress() == 1) {
                // if progress is in progress, just disable it to avoid unsync
                item.setEnabled(false);
                // State 2 is the value that refreshState reports as a failed turn-on, so it draws
                // the row as checked.
                item.setChecked(state.getState() == 2);
            } else {
                item.setEnabled(true);
                item.setChecked(entity.ringWhenDialed);
            }

            return view;
        }

    }

    private ListView optionsList;

    /**
     * Points at the whole inflated layout (set in setupViews), so hiding it hides the list and the
     * hint panel together.
     */
    private View optionsArea;
    private View hintArea;
    private ProgressBar loadingIcon;
    private ImageView failIcon;
    private TextView hintText;

    // Services
    private TelephonyController telephonyService;
    /**
     * Source of the destination list and the pending request state, and the target of change
     * requests. Both services are fetched in onAttach, before any view code runs.
     */
    private TelephonyFeatureSet featureSetService;

    // Entities
    private ArrayList<RemoteDestinationInfo> entities;
    /**
     * True until onSaveInstanceState writes false. A recreated fragment therefore does not start
     * another syncConversations in onStart.
     */
    private boolean firstCreation = true;

    /**
     * Becomes true only when onRemoteDestinationsLoaded has delivered a list. onResume uses it to
     * choose how refreshState updates the switches.
     */
    private boolean entitiesRefreshed = false;

    /**
     * disable snr switches
     */
    private void disableSwitches () {
        // Loops over adapter positions but reads visible children. It stops at the first position
        // with no child view, so only rows currently attached are changed.
        optionsList.setEnabled(false);
        for (int i = 0; i < optionsList.getCount(); i++) {
            View itemView = optionsList.getChildAt(i);
            if (itemView == null) return;

            SwitchCompatView option = itemView.findViewById(R.id.switcher);
            option.setEnabled(false);
        }
    }

    /**
     * Same walk as disableSwitches, but it turns the list and each visible switch back on.
     */
    private void enableSwitches () {
        optionsList.setEnabled(true);
        for (int i = 0; i < optionsList.getCount(); i++) {
            View itemView = optionsList.getChildAt(i);
            if (itemView == null) return;

            SwitchCompatView option = itemView.findViewById(R.id.switcher);
            option.setEnabled(true);
        }
    }

    /** Setup all views in fragment */
    private void setupViews (View view) {
        // The whole layout becomes the options area, so updateVisibility shows or hides everything
        // in the fragment at once.
        optionsArea = view;
        TextView title = view.findViewById(androidx.loader.R.id.title);
        title.setVisibility(View.GONE);

        optionsList = view.findViewById(R.id.call_snr_options_listview);
        hintArea = view.findViewById(R.id.snr_hint_area);
        loadingIcon = view.findViewById(R.id.snr_loading_icon);
        failIcon = view.findViewById(R.id.snr_fail_icon);
        hintText = view.findViewById(R.id.snr_hint_text);

        // The adapter is built from the list the feature set returns at view creation time.
        entities = featureSetService.getConversations();
        SwitchOptionAdapter optionAdapter = new SwitchOptionAdapter(getContext(), R.layout.call_options_swtich_list_item, entities);
        optionsList.setAdapter(optionAdapter);
        optionsList.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // A tap flips the switch at once for feedback and asks for the opposite of the entity's
        // stored ringWhenDialed. For example, a row stored as false requests true.
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> adapter, View view, int position, long id) {
                Logger.info(Logger.LoggerModule.TELEPHONY, this, "onItemClick", "position : %s", position);
                SwitchCompatView item = view.findViewById(R.id.switcher);

                // Reads the entity through the adapter for the tapped position and ignores the tap
                // if there is none.
                RemoteDestinationInfo entity = ( (RemoteDestinationInfo) optionsList.getAdapter().getItem(position) );
                if (entity == null) return;

                item.toggle();

                // Action
                featureSetService.joinConversation(entity, !entity.ringWhenDialed);
            }
        });

        // Sizes the list to fit all rows, then hides or shows the options area for the current
        // connection and list.
        updateListHeight(optionsList);

        updateVisibility();
    }

    /**
     * Flips the row whose entity is the same object as the failed request's destination, undoing
     * the optimistic flip from onItemClick. It acts only when the pending state is failed
     * (progress 3).
     */
    private void toggleEntitySwitch (RemoteDestinationInfo destinationInfo) {
        RemoteDestinationManager.SnrState state = featureSetService.getPendingSnr();
        if (state != null) {
            if (state.getProgress() != 3) return;

            Adapter list = optionsList.getAdapter();
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItem(i) == destinationInfo) {
                    View itemView = optionsList.getChildAt(i);
                    SwitchCompatView option = itemView.findViewById(R.id.switcher);
                    option.toggle();
                }
            }
        }
    }

    /**
     * Sets the list height to the sum of the measured row heights plus one divider between each
     * pair of rows. For example, three 48 px rows with a 2 px divider give 144 + 2 × 2 = 148 px.
     */
    private void updateListHeight (ListView list) {
        Adapter listAdapter = list.getAdapter();
        if (listAdapter == null) return;

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, list);
            // Measuring with zero specs lets each freshly built row report its own natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = totalHeight + ( list.getDividerHeight() * ( listAdapter.getCount() - 1 ) );
        list.setLayoutParams(params);
    }

    /** refresh reach state */
    private void refreshState (boolean refreshSwitch) {
        // Chooses the UI for the pending request: progress 2 means success, 1 means in progress, 3
        // means failed, and any other value or no pending request clears the hint.
        RemoteDestinationManager.SnrState state = featureSetService.getPendingSnr();
        if (state != null) {
            // On success the adapter redraws every row, so each switch shows its entity's
            // ringWhenDialed again.
            if (state.getProgress() == 2) {
                enableSwitches();

                // Success
                hintArea.setVisibility(View.GONE);

                ( (SwitchOptionAdapter) optionsList.getAdapter() ).notifyDataSetChanged();
            } else if (state.getProgress() == 1) {
                disableSwitches();

                // in progress
                loadingIcon.setVisibility(View.VISIBLE);
                failIcon.setVisibility(View.GONE);
                hintText.setText(R.string.setting_call_snr_status_in_progress);
                hintArea.setVisibility(View.VISIBLE);
            } else if (state.getProgress() == 3) {
                enableSwitches();

                // failed
                loadingIcon.setVisibility(View.GONE);
                failIcon.setVisibility(View.VISIBLE);
                StringBuilder builder = new StringBuilder();
                // State 2 selects the turn-on-failed text. Any other state selects the
                // turn-off-failed text.
                builder.append(state.getState() == 2
                               ? getText(R.string.setting_call_snr_status_turn_on_failed)
                               : getText(R.string.setting_call_snr_status_turn_off_failed));
                builder.append('\n').append(state.getDestination().destination);
                hintText.setText(builder.toString());
                hintArea.setVisibility(View.VISIBLE);
                hintArea.setBackgroundResource(R.drawable.error_panel_bg);

                // When refreshSwitch is true, every row is redrawn from its data. Otherwise only
                // the failed row is flipped back through toggleEntitySwitch.
                if (refreshSwitch) {
                    ( (SwitchOptionAdapter) optionsList.getAdapter() ).notifyDataSetChanged();
                } else {
                    toggleEntitySwitch(state.getDestination());
                }
            } else {
                enableSwitches();

                hintArea.setVisibility(View.GONE);
            }
        } else {
            enableSwitches();

            hintArea.setVisibility(View.GONE);
        }

        // Runs only when refreshSwitch is false, so onResume before the list has loaded leaves the
        // area hidden, as onStart set it.
        if (!refreshSwitch) {
            updateVisibility();
        }
    }

    /** show the options area only when connected and there are entities */
    private void updateVisibility () {
        // Both conditions must hold, so an empty list keeps the area hidden even while connected.
        if (telephonyService.isConnected() && entities.size() > 0) {
            optionsArea.setVisibility(View.VISIBLE);
        } else {
            optionsArea.setVisibility(View.GONE);
        }
    }

    /**
     * Conversation callbacks from the telephony controller are received but not acted on.
     */
    @Override
    public void onConversationRequestFailed (TelephonyConversationRequestFailureReasonCode arg0, String arg1) {
    }

    @Override
    public void onConversationsChanged (TelephonyConversationVector arg0, TelephonyConversationVector arg1) {
    }

    @Override
    public void onServiceReset () {
    }

    @Override
    public void onConversationListChanged (TelephonyConversationVector oldVector, TelephonyConversationVector vector) {
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the flags after onCreateView has run but before onStart reads
            // firstCreation. The defaults keep the first-launch values when a key is absent.
            firstCreation = savedInstanceState.getBoolean("first_creation", true);
            entitiesRefreshed = savedInstanceState.getBoolean("entities_refreshed", false);
        }
    }

    @Override
    public void onAttach (@NonNull Activity activity) {
        super.onAttach(activity);
        // Both services are resolved here because setupViews, called from onCreateView, already
        // uses featureSetService.
        telephonyService = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
        featureSetService = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitleRes(R.string.setting_call_snr_title);

        View layout = inflater.inflate(R.layout.settings_call_snr_options, container, false);
        setupViews(layout);

        return layout;
    }

    @Override
    public void onResume () {
        super.onResume();

        // If the list has not arrived yet, refreshState redraws rows from their data and leaves
        // visibility to onRemoteDestinationsLoaded.
        refreshState(!entitiesRefreshed);
    }

    @Override
    public void onSaveInstanceState (@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always writes false, so any restore after a save counts as not the first creation.
        outState.putBoolean("first_creation", false);
        outState.putBoolean("entities_refreshed", entitiesRefreshed);
    }

    @Override
    public void onStart () {
        super.onStart();

        // Registration here is matched by removal in onStop, so callbacks arrive only while the
        // fragment is started.
        telephonyService.addConversationListener(this);
        featureSetService.addCallListener(this);

        // Starts a sync only on first creation and marks the list as not yet loaded until
        // onRemoteDestinationsLoaded sets the flag again.
        if (firstCreation) {
            featureSetService.syncConversations();
            entitiesRefreshed = false;
        }

        // Hidden until updateVisibility runs from a later callback or from refreshState.
        optionsArea.setVisibility(View.GONE);
    }

    @Override
    public void onStop () {
        super.onStop();

        telephonyService.removeConversationListener(this);
        featureSetService.removeCallListener(this);
    }

    @Override
    public void onAuthenticationChanged (TelephonyAuthenticationStatus arg0) {

    }

    @Override
    public void onConnectionStatusChanged2 (TelephonyDeviceConnectionStatus arg0) {
        // A change in connection status can show or hide the options area.
        updateVisibility();
    }

    @Override
    public void onRegistrationChanged (boolean arg0, String arg1) {

    }

    @Override
    public void onConnectionFailed (TelephonyDeviceConnectionFailureReason arg0) {
    }

    @Override
    public void onLineCountChanged (int arg0) {
    }

    @Override
    public void onRemoteDestinationsLoaded (ArrayList<RemoteDestinationInfo> arg0) {
        // Logs each loaded destination with its ringWhenDialed value.
        for (RemoteDestinationInfo entity : arg0) {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnAllRefreshed", "entity is: %s, status: %s",
                     entity.destination, String.valueOf(entity.ringWhenDialed)
                    );
        }
        // Refresh the reach options.
        this.entities = arg0;
        ( (SwitchOptionAdapter) optionsList.getAdapter() ).notifyDataSetChanged();
        // Re-measures the list after the redraw so its height fits the current rows.
        updateListHeight(optionsList);

        updateVisibility();
        // Set last, so the next onResume calls refreshState(false), which runs updateVisibility
        // and flips only the failed row.
        entitiesRefreshed = true;
    }

    @Override
    public void onCapabilitiesChanged (boolean arg0, boolean arg1) {
    }

    @Override
    public void onRemoteDestinationChanged (RemoteDestinationInfo arg0) {
    }

    @Override
    public void onRemoteDestinationStatusChanged (TelephonyRemoteDestinationStatus arg0) {
        Logger.info(Logger.LoggerModule.TELEPHONY, this, "OnEntityStatusChanged", "status: %s", arg0);

        // Passes false, so a failure flips just the affected switch and updateVisibility runs
        // afterwards.
        refreshState(false);
    }
}
