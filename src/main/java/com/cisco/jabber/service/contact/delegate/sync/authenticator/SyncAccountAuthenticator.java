/*
 * Account authenticator that allows at most one account of its fixed type. addAccount either
 * refuses with an error bundle plus a toast, or returns the app's launcher intent for the account
 * manager to start. Every other operation returns null, except editProperties, which throws
 * UnsupportedOperationException.
 */
package com.cisco.jabber.service.contact.delegate.sync.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.Navigator;

import app.startup.ToastHelper;

class SyncAccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;
    private final AccountManager accountManager;
    /**
     * Built with the no-argument constructor, so posts go to the looper of the thread that
     * constructs this authenticator.
     */
    private final Handler handler = new Handler();

    public SyncAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
        accountManager = AccountManager.get(context);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        // The accountType argument is not consulted; the check always uses this fixed type, so
        // once any account of it exists every further add is refused.
        Account[] accounts = accountManager.getAccountsByType("com.cisco.im.intune.account");
        if (accounts.length > 0) {
            Bundle result = new Bundle();
            final String message = context.getResources().getString(R.string.sync_account_exist);
            result.putInt("errorCode", 1);
            result.putString("errorMessage", message);
            // Posting the toast instead of showing it here displays it on the handler's thread
            // rather than on the thread running addAccount.
            handler.post(new Runnable() {
				@Override
				public void run() {
					ToastHelper.makeToastFromText(context, message, Toast.LENGTH_LONG).show();
				}
			});
            return result;
        } else {
            final Bundle bundle = new Bundle();
            final Intent intent1 = Navigator.createLauncherIntent(context);
            // The response object rides in the intent under this extra, giving the launched
            // activity the handle through which a result for this request can be returned.
            intent1.putExtra("accountAuthenticatorResponse", response);
            bundle.putParcelable(AccountManager.KEY_INTENT, intent1);
            return bundle;
        }
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }
}
