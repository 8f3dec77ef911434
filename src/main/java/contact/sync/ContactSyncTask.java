/*
 * Base for one-off sync jobs: runSync looks up the sync account, retrying briefly, and passes it
 * to the subclass's syncAccount. The lookup and the sync both run while holding the task object's
 * lock, so concurrent runSync calls on one instance run one after another. When no account is
 * found, the task only logs it.
 */
package contact.sync;

import android.accounts.Account;
import android.content.Context;

import com.cisco.jabber.utils.Logger;

import contact.sync.AccountHelper;

public abstract class ContactSyncTask {
    public boolean enabled = true;
    private boolean syncing;
    protected Context context;

    protected ContactSyncTask(Context context) {
        this.context = context;
    }

    // Tries up to five times, one second apart, until the account is available.
    private Account findAccount() {
        Account account = null;
        for (int i = 0; i < 5; i++) {
            account = AccountHelper.getSyncAccount(context);
            if (account != null) {
                break;
            }

            // An interrupt is caught, printed and the loop carries on; sleep clears the interrupt
            // flag, so the caller cannot see the interrupt afterwards. The worst case is about
            // five seconds, because the loop also sleeps after the fifth failed try.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return account;
    }

    abstract public void syncAccount(Account account);

    public void runSync() {
        // findAccount runs inside this lock, so a second runSync on the same instance can block
        // for that whole wait.
        synchronized (this) {
            if (syncing) {
                return;
            }

            Account account = findAccount();
            if (account != null) {
                syncAccount(account);
            } else {
                Logger.info(Logger.LoggerModule.CONTACT, this, "doSync", "account is null!");
            }
        }
    }

    public Context getContext() {
        return context;
    }
}
