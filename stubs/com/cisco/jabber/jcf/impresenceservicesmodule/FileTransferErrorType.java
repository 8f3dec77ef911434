// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

public enum FileTransferErrorType {
    NoError,
    UserCancel,
    UserDeclined,
    RemoteCancel,
    RemoteDeclined,
    FileDeclined,
    FileNameTooLong,
    FileSizeExceedLimit,
    TransferFileTypeDisallowed;
}
