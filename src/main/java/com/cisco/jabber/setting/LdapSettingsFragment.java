/*
 * Manages the settings screen for directory (LDAP) credentials, stored under authenticator id
 * 1500. initContent hides the server fields and fills the username with a masked password, unless
 * shared credentials are in use. submitAccount stores the entered or kept password and shows
 * progress. DirectoryCredentialsListener callbacks, registered from onResume to onPause, then
 * refresh the banner, and a 10-second check also refreshes it. An IpChangedEvent from EventBus
 * submits again while online.
 */
package com.cisco.jabber.setting;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.upgrade.IpChangedEvent;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.ContactDelegate;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.NetworkUtils;

import app.provision.EventRecord;
import com.cisco.jabber.service.contact.delegate.DirectoryCredentialsListener;
import app.security.SecureBytes;
import app.startup.ToastHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LdapSettingsFragment extends AccountSettingFragment implements DirectoryCredentialsListener {

    /**
     * Set when filling the form and on each submit. canSubmit uses it to spot an unchanged
     * username next to the mask.
     */
    private String lastUsername;
    private ContactDelegate contactDelegate;

    private void handleDirectoryVerified() {
        Logger.info(Logger.LoggerModule.CONTACT, this, "directory Credentials is Verified", null);
        // Nothing is done if the fragment is detached or the directory is not both editable and
        // verified. Phones close the activity, while tablets keep the pane and disable the button.
        if (isAdded() && contactDelegate.isLdapCredentialsEditable() && contactDelegate.isDirectoryCredentialsVerified()) {

            if (!isTablet()) {

                getActivity().finish();
            } else {
                accountButton.setEnabled(false);
            }
        }


    }

    private void populateCredentials() {
        Credentials credentials = JcfServiceManager.getInstance().getSystemServiceManager().getCredentialsStore().getCredentials(
                1500L);
        // With shared credentials the fields stay empty and lastUsername stays null.
        if (!contactDelegate.isUsingSharedCredentials()) {
            lastUsername = credentials.getUsername();
            usernameInput.setText(lastUsername);
            passwordInput.setText("********");
        }
    }

    private boolean canSubmit() {
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        boolean isLdapAccountEditable = JcfServiceManager.getInstance().getContactManager().getContactDelegate().isLdapCredentialsEditable();

        boolean usernameEmptyOrNull = TextUtils.isEmpty(username);
        // Both fields are trimmed, so input made only of spaces counts as empty.
        boolean passwordEmpty = password.length() <= 0;

        // the masked placeholder stands for the stored password
        boolean passwordFromJabber = TextUtils.equals(password, "********");

        // With lastUsername "alice", "alice" plus "********" is rejected as unchanged. "bob" plus
        // "********" is accepted, and submitAccount then reuses the stored password for the new
        // name.
        return !usernameEmptyOrNull && !passwordEmpty
                && isLdapAccountEditable && !(passwordFromJabber && TextUtils.equals(username, lastUsername));
    }

    private void showConnecting() {
        // When offline, no progress is shown, only a warning toast.
        if (!NetworkUtils.isNetworkConnectionAvailable()) {
            connectBar.setVisibility(View.GONE);
            ToastHelper.makeWarningToastFromResource(getActivity(), R.string.no_network_conn_text96, Toast.LENGTH_SHORT).show();
            return;
        }
        connectBar.setVisibility(View.VISIBLE);
        connectBar.setConnectText(R.string.ldap_connecting);
        connectBar.showProgress();
    }

    private void updateConnectionBar() {

        // Offline hides the banner, and an editable, verified or shared directory also hides it.
        // Otherwise one of two error texts is shown, depending on whether the credentials can be
        // edited.
        if (!NetworkUtils.isNetworkConnectionAvailable()) {
            connectBar.setVisibility(View.GONE);

        } else if (contactDelegate.isLdapCredentialsEditable() && (contactDelegate.isDirectoryCredentialsVerified() || contactDelegate.isUsingSharedCredentials())) {
            connectBar.setVisibility(View.GONE);
        } else if (!contactDelegate.isLdapCredentialsEditable()) {
            connectBar.setVisibility(View.VISIBLE);
            connectBar.hideProgress();
            connectBar.setConnectText(R.string.imp_login_errorcode_208);

        } else {
            connectBar.hideProgress();
            connectBar.setVisibility(View.VISIBLE);
            connectBar.setConnectText(R.string.imp_login_errorcode_201);
        }

    }

    @Override
    public void onCredentialsEditableChanged() {
        updateConnectionBar();
        Logger.info(Logger.LoggerModule.CONTACT, this, "onDirectoryCredentialsVerifiedChanged", "LDAP account editable" + contactDelegate.isLdapCredentialsEditable());
    }

    @Override
    protected void submitAccount() {

        String passwordText = passwordInput.getText().toString();

        SecureBytes password = JabberUtils.toSecureBufferFromEditText(passwordInput);

        // The untrimmed text is compared. The mask is replaced by the stored password for id 1500.
        if ("********".equals(passwordText)) {
            byte[] oldPwdBytes = SFHelper.getSecurePasswordFromCredentials(1500);
            password = new SecureBytes(oldPwdBytes);
        }
        lastUsername = usernameInput.getText().toString();

        EventRecord e = EventRecord.create(usernameInput.getText()
                        .toString(), password, 1500L,
                true);
        SFHelper.SecureUpdateCredentials(e.username, e.password.getBytes(), e.password.getBytes().length, e.authenticatorId, e.rememberMe, e.verified);

        showConnecting();
        // After 10 seconds the banner is refreshed, but only if connectBar then reports
        // isConnected.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                if (connectBar.isConnected()) {
                    updateConnectionBar();
                }

            }
        }, 10000);

    }

    @Override
    protected boolean isInputValid() {
        return canSubmit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactDelegate = JcfServiceManager.getInstance().getContactManager().getContactDelegate();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IpChangedEvent event) {
        // While online, an IP change submits the current fields again. While offline it only hides
        // the banner.
        if (event != null) {
            if (!NetworkUtils.isNetworkConnectionAvailable()) {
                connectBar.setVisibility(View.GONE);
            } else {
                submitAccount();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed here to match onResume, so directory callbacks arrive only while the fragment is
        // resumed.
        contactDelegate.removeCredentialsListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        contactDelegate.addCredentialsListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initContent() {
        setTitleRes(R.string.ldap_account_title);
        server1Layout.setVisibility(View.GONE);
        server1Input.setVisibility(View.GONE);
        server2Layout.setVisibility(View.GONE);
        server2Input.setVisibility(View.GONE);
        signInDescription.setText(R.string.ldap_description);
        // The button starts disabled.
        accountButton.setEnabled(false);
        populateCredentials();
        updateConnectionBar();

    }

    @Override
    public void onDirectoryCredentialsVerifiedChanged() {
        updateConnectionBar();
        // The banner is refreshed before handleDirectoryVerified, which may finish the activity on
        // phones.
        handleDirectoryVerified();

        Logger.info(Logger.LoggerModule.CONTACT, this, "onDirectoryCredentialsVerifiedChanged", null);

    }
}
