// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.voicemailservicemodule;

import java.util.ArrayList;
import java.util.List;

public class VoicemailAttachmentVector {
    private final ArrayList<VoicemailAttachment> items;

    VoicemailAttachmentVector(List<VoicemailAttachment> items) {
        this.items = new ArrayList<>(items);
    }

    public long size() {
        return items.size();
    }

    public VoicemailAttachment get(int i) {
        return items.get(i);
    }
}
