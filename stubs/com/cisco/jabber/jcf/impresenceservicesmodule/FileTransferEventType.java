// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

public enum FileTransferEventType {
    NEW_INCOMING_TRANSFER,
    WAIT_FOR_ACCEPTANCE,
    TRANSFER_ACCEPTED,
    WAIT_TO_SEND,
    WAIT_TO_UPLOAD,
    WAIT_TO_DOWNLOAD,
    TRANSFER_PROGRESS,
    TRANSFER_COMPLETE,
    TRANSFER_COLLISION,
    TRANSFER_DISCONNECT;
}
