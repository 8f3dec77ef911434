/*
 * Wraps AccountManager calls for one account type: lookups return the first account of that type,
 * addAccount creates an account and enables contact sync for it, and removeAccounts deletes every
 * account of the type.
 */
package contact.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;

/**
 * The app's own account in the device AccountManager, under which its contacts are synced into
 * the address book.
 */
public final class AccountHelper {
    /** Same account type as the raw contacts that RawContactBuilder writes. */
    static final String ACCOUNT_TYPE = "com.cisco.im.intune.account";

    private AccountHelper() {
    }

    /** The app's sync account, or null when there is none. */
    public static Account getSyncAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        // With several accounts of the type, the first one returned is used; with none the result
        // is null, which hasAccount and getAccountName rely on.
        return accounts.length > 0 ? accounts[0] : null;
    }

    public static boolean hasAccount(Context context) {
        return getSyncAccount(context) != null;
    }

    /** The name of the sync account, or null when there is none. */
    public static String getAccountName(Context context) {
        Account account = getSyncAccount(context);
        return account == null ? null : account.name;
    }

    /** Adds the sync account for this user and marks it syncable for contacts. */
    public static void addAccount(Context context, String username, String password, Bundle userData) {
        Account account = new Account(username, ACCOUNT_TYPE);
        // addAccountExplicitly returns false when the account already exists or cannot be added,
        // and syncability is then left untouched.
        if (AccountManager.get(context).addAccountExplicitly(account, password, userData)) {
            // A value of 1 marks the account as syncable for the contacts provider authority.
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        }
    }

    /** Removes every sync account of the app, and with it the contacts synced under it. */
    public static void removeAccounts(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        // Every account of the type is removed, not only the one that getSyncAccount returns.
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            accountManager.removeAccountExplicitly(account);
        }
    }
}
