/*
 * Maps a FileTransferCapStateType value onto the input strip. Any state other than None lists all
 * five media entries, and only Enabled makes them clickable.
 */
package com.cisco.jabber.im.chat.filetransfer;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.jabber.jcf.impresenceservicesmodule.FileTransferCapStateType;
import com.cisco.jabber.service.im.IMConversation;

public class FileTransferMediaInputController<T> extends BaseMultiMediaInputController<T> {

    public FileTransferMediaInputController(Fragment fragment, RecyclerView recyclerView,
                                            IMConversation imConvDelegate,
                                            ItemClickListener clickListener) {
        super(fragment, recyclerView, imConvDelegate, clickListener);
    }

    @Override
    public void populateItems(T fileType) {
        // A None state adds nothing, which leaves only the emoticon that the base class appends. T
        // is compared by reference with the enum constants.
        if (fileType != FileTransferCapStateType.None) {
            metaDataList.add(MetaData.SEND_FILE);
            metaDataList.add(MetaData.SEND_PHOTO);
            metaDataList.add(MetaData.CAMERA);
            metaDataList.add(MetaData.VIDEO);
            metaDataList.add(MetaData.CACHED_FILE);
        }
    }

    @Override
    public boolean isFileTransferEnabled(T fileType) {
        // States other than Enabled and None still show the media buttons, but greyed out, unless
        // the send-file override for ECM applies.
        return fileType == FileTransferCapStateType.Enabled;
    }
}
