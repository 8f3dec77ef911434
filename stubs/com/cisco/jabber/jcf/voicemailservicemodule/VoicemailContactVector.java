// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.voicemailservicemodule;

import java.util.ArrayList;
import java.util.List;

public class VoicemailContactVector {
    private final ArrayList<VoicemailContact> items;

    VoicemailContactVector(List<VoicemailContact> items) {
        this.items = new ArrayList<>(items);
    }

    public long size() {
        return items.size();
    }

    public VoicemailContact get(int i) {
        return items.get(i);
    }
}
