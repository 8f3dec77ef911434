// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.global.WStringVector;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's privacy list as the server holds it: the URIs the user has blocked.
 */
public class PrivacyList {
    private final List<String> blocked;

    PrivacyList(List<String> blocked) {
        this.blocked = new ArrayList<>(blocked);
    }

    public WStringVector getBlocked() {
        WStringVector vector = new WStringVector();
        for (String uri : blocked) {
            vector.add(uri);
        }
        return vector;
    }
}
