// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.voicemailservicemodule;

import java.util.ArrayList;
import java.util.List;

public class VoicemailVector {
    private final ArrayList<Voicemail> items;

    VoicemailVector(List<Voicemail> items) {
        this.items = new ArrayList<>(items);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Voicemail get(int i) {
        return items.get(i);
    }
}
