// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of AuthenticatorInfo values.
 */
public class AuthenticatorInfoVector {
    private final List<AuthenticatorInfo> items = new ArrayList<>();

    public AuthenticatorInfoVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void add(AuthenticatorInfo value) {
        items.add(value);
    }

    public AuthenticatorInfo get(int index) {
        return items.get(index);
    }
}
