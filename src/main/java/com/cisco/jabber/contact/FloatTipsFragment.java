/*
 * Shows two tips above the contact list: the count of pending contact requests, which opens the
 * request screen when tapped, and an LDAP settings tip with open and dismiss buttons. onCreate
 * fetches the presence notifier, onCreateView finds the LDAP tip layout, and onViewCreated finds
 * the request row before calling refreshView, which rereads both states. refreshView therefore
 * expects all three steps to have run; after that it can be called again to update the tips.
 */
package com.cisco.jabber.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.contactrequest.ContactRequestActivity;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.setting.SettingId;
import com.cisco.jabber.setting.SettingsActivity;
import com.cisco.jabber.utils.Logger;

import app.compat.ViewUtils;
import app.presence2.SubscriptionRequestDelegate;
import app.startup.BaseFragment;

public class FloatTipsFragment extends BaseFragment implements View.OnClickListener {
    private SubscriptionRequestDelegate contactRequests;
    private TextView requestCountText;
    private View requestLayout;
    private View ldapTipLayout;

    private void openLdapSettings() {
        SettingsActivity.start(getActivity(), SettingId.ldap_settings);
    }

    /**
     * The buttons get listeners only when the tip is shown, and the delegate decides visibility
     * again on each refresh.
     */
    private void updateLdapTip() {
        if (JcfServiceManager.getInstance().getContactManager().getContactDelegate().shouldShowLdapTips()) {
            ldapTipLayout.setVisibility(View.VISIBLE);
            ldapTipLayout.findViewById(R.id.ldap_btn).setOnClickListener(this);
            ldapTipLayout.findViewById(R.id.ldap_dismiss_btn).setOnClickListener(this);
            Logger.debug(Logger.LoggerModule.CONTACT, this, "initLdapAccountTipUI", "shouldShowLDAPTips=true");
        } else {
            ldapTipLayout.setVisibility(View.GONE);
            Logger.debug(Logger.LoggerModule.CONTACT, this, "initLdapAccountTipUI", "shouldShowLDAPTips=false");
        }
    }

    /**
     * A count of zero hides the row. The null check lets this run before the request row has been
     * looked up.
     */
    private void setRequestCount(int pendingRequestCount) {
        if (requestLayout != null) {
            if (pendingRequestCount == 0) {
                requestLayout.setVisibility(View.GONE);
            } else {
                requestLayout.setVisibility(View.VISIBLE);
                requestCountText.setText(String.valueOf(pendingRequestCount));
            }
        }
    }

    public void refreshView() {
        updateLdapTip();
        // A null pending list counts as zero requests.
        setRequestCount(contactRequests.getPendingRequests() == null ? 0 : contactRequests.getPendingRequests().size());
        Logger.debug(Logger.LoggerModule.CONTACT,this, "refreshView", null);
    }

    @Override
    public void onClick(View v) {
        // Each case is a view that received this listener: the request row, and the LDAP open and
        // dismiss buttons.
        switch (v.getId()) {
            case R.id.contact_request_layout:
                Logger.info(Logger.LoggerModule.CONTACT, "FloatTipsFragment", "onClick#ContactRequestLayout", "[Jabber].[UI_ACTION].[CLICK]");
                ContactRequestActivity.launch(getContext());
                break;
            case R.id.ldap_btn:
                openLdapSettings();
                Logger.info(Logger.LoggerModule.CONTACT, "FloatTipsFragment", "onClick#ldapButton", "[Jabber].[UI_ACTION].[CLICK]");
                break;
            // Hides the tip at once and stores the dismissal in the contact config.
            case R.id.ldap_dismiss_btn:
                ldapTipLayout.setVisibility(View.GONE);
                Logger.info(Logger.LoggerModule.CONTACT, "FloatTipsFragment", "onClick#ldapDismissButton", "[Jabber].[UI_ACTION].[CLICK]");
                JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().setLdapAccountTipDismissed(true);
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presence notifier is kept as the source of pending subscription requests for
        // refreshView.
        contactRequests = JcfServiceManager.getInstance().getPresenceService().getPresenceNotifier();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_float_tips, container, false);

        ldapTipLayout = fragmentView.findViewById(R.id.ldap_user_tip_layout);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);
        requestLayout = view.findViewById(R.id.contact_request_layout);
        requestCountText = (TextView) ViewUtils.requireViewByIdOrThrow(requestLayout, R.id.contactlist_contact_request_number);
        requestLayout.setOnClickListener(this);
        // Runs after both layouts are found, so the first refresh can fill both the tip and the
        // count.
        refreshView();
    }
}
