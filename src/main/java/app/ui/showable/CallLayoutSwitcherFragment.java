/*
 * Shows a menu for choosing how a call's conference video is laid out, or, while the call is
 * sharing content, whether the share is shown single or equal. The fragment is shown or hidden
 * through fragment transactions; the visible flag follows that state, survives recreation through
 * the saved instance state, and each change is announced with EventDispatcher, IntValue(0) on show
 * and IntValue(1) on hide. A tap dispatches the chosen ConferenceLayout or SharingLayoutType and
 * always hides the menu. The sharing flag is captured when the menu is shown and decides both
 * which buttons appear and how taps are read.
 */
package app.ui.showable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.telephonyservicemodule.ConferenceLayout;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.telephony.call.callinprogress.SharingLayoutType;
import com.cisco.jabber.utils.Logger;

import app.state.model.IntValue;

import events.EventDispatcher;

import telemetry.TelemetryReporter;

public class CallLayoutSwitcherFragment extends Fragment implements View.OnClickListener {

    private View autoButton;
    private View equalButton;
    private View prominentButton;
    private View overlayButton;
    private View singleButton;
    private View shareSingleButton;
    private View shareEqualButton;
    /**
     * Mirrors whether the menu is shown; saved under "isVisible".
     */
    private boolean visible = false;
    /**
     * Snapshot of conversation.isSharing() taken when the menu is shown or restored.
     */
    private boolean sharing = false;

    /**
     * Turns getSupportedLayouts() into five flags: Fullscreen to single, Activity to auto,
     * FocusedGrid to prominent, Overlay to overlay, Grid to equal; other values are ignored.
     */
    private void updateLayoutButtons(TelephonyConversationDelegate conversation) {
        // Sharing & Multiple
        boolean auto = false;
        boolean equal = false;
        boolean prominent = false;
        boolean overlay = false;
        boolean single = false;

        for (ConferenceLayout layout : conversation.getSupportedLayouts()) {
            if (layout == ConferenceLayout.Fullscreen) {
                single = true;
            } else if (layout == ConferenceLayout.Activity) {
                auto = true;
            } else if (layout == ConferenceLayout.FocusedGrid) {
                prominent = true;
            } else if (layout == ConferenceLayout.Overlay) {
                overlay = true;
            } else if (layout == ConferenceLayout.Grid) {
                equal = true;
            }
        }

        // While sharing, all five layout buttons are gone and both share buttons are visible;
        // otherwise a layout button shows only if supported. Example: not sharing with Grid and
        // Fullscreen supported shows equal and single only.
        singleButton.setVisibility(sharing == false && single == true ? View.VISIBLE : View.GONE);
        autoButton.setVisibility(sharing == false && auto == true ? View.VISIBLE : View.GONE);
        overlayButton.setVisibility(sharing == false && overlay == true ? View.VISIBLE : View.GONE);
        prominentButton.setVisibility(sharing == false && prominent == true ? View.VISIBLE : View.GONE);
        equalButton.setVisibility(sharing == false && equal == true ? View.VISIBLE : View.GONE);
        shareSingleButton.setVisibility(sharing == true ? View.VISIBLE : View.GONE);
        shareEqualButton.setVisibility(sharing == true ? View.VISIBLE : View.GONE);
    }

    private void updateShareButtons(TelephonyConversationDelegate conversation) {
        if (conversation.isSharing()) {
            equalButton.setSelected(conversation.isSharingEqualLayout());

            // The selected share button is also disabled so tapping the current choice does
            // nothing. Example: single true gives share-single selected and disabled, share-equal
            // unselected and enabled.
            boolean single = conversation.isSharingLayoutSelected() || conversation.isSharingFullscreen();
            shareSingleButton.setSelected(single);
            shareSingleButton.setEnabled(! single);

            shareEqualButton.setSelected(! single);
            shareEqualButton.setEnabled(single);
        } else {
            // Outside sharing only the current conference layout is highlighted.
            updateSelection(conversation.getConferenceLayout());
        }
    }

    public static CallLayoutSwitcherFragment newInstance(String conversationId) {
        CallLayoutSwitcherFragment fragment = new CallLayoutSwitcherFragment();
        Bundle args = new Bundle();
        args.putString("conversation_id", conversationId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hides the menu when it is shown; does nothing otherwise.
     */
    public void getBaseActivity() {
        if(isTablet()) {
            invalidateMenu();
        }
    }

    /**
     * Returns the visible flag, true from showing until invalidateMenu runs.
     */
    public boolean isTablet() {
        return visible;
    }

    /**
     * Hides the menu if shown, otherwise refreshes it from the conversation and shows it.
     */
    public void toggle(TelephonyConversationDelegate conversation) {
        if (isTablet()) {
            invalidateMenu();
        } else {
            showSwitcher(conversation);
        }
    }

    private void showSwitcher(TelephonyConversationDelegate conversation) {
        // sharing must be set before updateLayoutButtons, which reads the field rather than the
        // conversation.
        sharing = conversation.isSharing();
        updateLayoutButtons(conversation);
        updateShareButtons(conversation);

        getParentFragmentManager()
                .beginTransaction()
                .show(this)
                .commitAllowingStateLoss();

        // The transaction commits asynchronously, but visible is set at once so later toggles see
        // the new state.
        visible = true;

        EventDispatcher.getInstance().dispatch(new IntValue(0));
    }

    private void bindViews(View root) {
        autoButton = root.findViewById(R.id.item_auto);
        equalButton = root.findViewById(R.id.item_equal);
        prominentButton = root.findViewById(R.id.item_prominent);
        overlayButton = root.findViewById(R.id.item_overlay);
        singleButton = root.findViewById(R.id.item_single);

        autoButton.setOnClickListener(this);
        equalButton.setOnClickListener(this);
        prominentButton.setOnClickListener(this);
        overlayButton.setOnClickListener(this);
        singleButton.setOnClickListener(this);

        shareSingleButton = root.findViewById(R.id.item_share_single);
        shareEqualButton = root.findViewById(R.id.item_share_equal);

        shareSingleButton.setOnClickListener(this);
        shareEqualButton.setOnClickListener(this);

        // Taps on the surrounding mask reach onClick with an id no branch matches, so they only
        // hide the menu.
        View mask = root.findViewById(R.id.layout_switcher);
        mask.setOnClickListener(this);
    }

    public void invalidateMenu() {
        getParentFragmentManager()
                .beginTransaction()
                .hide(this)
                .commitAllowingStateLoss();

        visible = false;
        EventDispatcher.getInstance().dispatch(new IntValue(1));
    }

    /**
     * Selects the button matching layout and clears the other four; null or any other value clears
     * all five.
     */
    public void updateSelection(ConferenceLayout layout) {
        autoButton.setSelected(layout == ConferenceLayout.Activity);
        equalButton.setSelected(layout == ConferenceLayout.Grid);
        prominentButton.setSelected(layout == ConferenceLayout.FocusedGrid);
        overlayButton.setSelected(layout == ConferenceLayout.Overlay);
        singleButton.setSelected(layout == ConferenceLayout.Fullscreen);
    }

    @Override
    public void onClick(View v) {
        // Reads the cached sharing flag, so taps are interpreted by the state at showing time.
        if (sharing) {
            if (v.getId() == R.id.item_share_single) {
                EventDispatcher.getInstance().dispatch(SharingLayoutType.SHARING);
                Logger.info(Logger.LoggerModule.JABBER, this, "onClick", "share mode switch to single");
                TelemetryReporter.sendEvent("ac_share_switch_to_single");
            } else if (v.getId() == R.id.item_share_equal) {
                EventDispatcher.getInstance().dispatch(SharingLayoutType.EQUAL);
                Logger.info(Logger.LoggerModule.JABBER, this, "onClick", "share mode switch to equal");
                TelemetryReporter.sendEvent("ac_share_switch_to_equal");
            }
        } else {
            // Stays null for ids outside the five layout buttons, and then nothing is dispatched.
            ConferenceLayout layout = null;
            switch (v.getId()) {
                case R.id.item_auto:
                    layout = ConferenceLayout.Activity;
                    break;
                case R.id.item_equal:
                    layout = ConferenceLayout.Grid;
                    break;
                case R.id.item_overlay:
                    layout = ConferenceLayout.Overlay;
                    break;
                case R.id.item_prominent:
                    layout = ConferenceLayout.FocusedGrid;
                    break;
                case R.id.item_single:
                    layout = ConferenceLayout.Fullscreen;
                    break;
            }

            if (layout != null) {
                EventDispatcher.getInstance().dispatch(layout);
            }
        }

        // Every tap, handled or not, closes the menu.
        invalidateMenu();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_layout_switcher, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isVisible", this.visible);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);

        Bundle args = getArguments();
        // Requires the argument set by newInstance; without arguments getArguments() returns null
        // and this throws.
        String conversationId = args.getString("conversation_id");
        TelephonyConversationDelegate conversation = JcfServiceManager.getInstance().getTelephonyServiceManager()
                .getTelephonyController().getConversation(conversationId);

        // A fresh view starts shown and announces it; a restored view takes the saved flag,
        // dispatches no event and refreshes buttons only when shown.
        if (savedInstanceState == null) {
            visible = true;
            sharing = conversation.isSharing();
            updateLayoutButtons(conversation);
            updateShareButtons(conversation);
            EventDispatcher.getInstance().dispatch(new IntValue(0));
        } else {
            visible = savedInstanceState.getBoolean("isVisible");
            if (visible) {
                sharing = conversation.isSharing();
                updateLayoutButtons(conversation);
                updateShareButtons(conversation);
            }
        }
    }
}
