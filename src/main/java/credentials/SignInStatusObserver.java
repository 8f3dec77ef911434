/*
 * Credentials observer with two flags: active, true by default behind a getter and setter, and
 * public pending, false by default.
 */
package credentials;

import com.cisco.jabber.jcf.systemservicemodule.CredentialsObserver;

public class SignInStatusObserver extends CredentialsObserver {

    private boolean active = true;

    public boolean pending = false;

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
