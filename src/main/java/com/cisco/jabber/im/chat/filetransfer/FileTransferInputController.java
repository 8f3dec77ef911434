/*
 * Supplies the chat input controller's attachment options from a file control policy. The four
 * send options are added, and file transfer is reported enabled, only when the item passed in is
 * the UploadAndDownLoadEnabled policy value; every other value leaves the list unchanged.
 */
package com.cisco.jabber.im.chat.filetransfer;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.jabber.jcf.impresenceservicesmodule.FileControlPolicy;
import com.cisco.jabber.service.im.IMConversation;

public class FileTransferInputController<T> extends BaseMultiMediaInputController<T> {

    public FileTransferInputController(Fragment fragment, RecyclerView contentsList, IMConversation conversation, ItemClickListener itemClickListener) {
        super(fragment, contentsList, conversation, itemClickListener);
    }

    @Override
    public void populateItems(T item) {
        // This is a reference comparison against the enum constant, so any other policy, or null,
        // adds nothing.
        if (item == FileControlPolicy.UploadAndDownLoadEnabled) {
            metaDataList.add(MetaData.SEND_FILE);
            metaDataList.add(MetaData.SEND_PHOTO);
            metaDataList.add(MetaData.CAMERA);
            metaDataList.add((MetaData.VIDEO));
        }
    }

    @Override
    public boolean isFileTransferEnabled(T item) {
        return item == FileControlPolicy.UploadAndDownLoadEnabled;
    }
}
