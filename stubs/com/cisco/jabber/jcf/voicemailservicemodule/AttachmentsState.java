// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.voicemailservicemodule;

public enum AttachmentsState {
    AttachmentUnknown,
    AttachmentFetching,
    AttachmentFetched,
    AttachmentFailed,
    AttachmentStorageFailed;

    public final int swigValue() {
        return ordinal();
    }
}
