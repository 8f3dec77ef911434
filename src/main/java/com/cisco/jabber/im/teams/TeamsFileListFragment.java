/*
 * Lists every file shared in one conversation, newest first, and opens a preview when a row is
 * tapped. When the view is created, buildFileItems reads all file messages from the conversation
 * and turns each attached file into a FileTransferInfo row, which FileListAdapter shows. Files
 * whose thumbnail or download is still pending get a FileInfoObserver, and its callbacks update
 * one row through refreshItem. A ConversationUpdateEvent detaches every observer and rebuilds the
 * whole list. If upload and download are blocked, a no-permission view is shown and none of this
 * is set up.
 */
package com.cisco.jabber.im.teams;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.contact.buddylist.EmptyRecycleView;
import com.cisco.jabber.im.chat.filetransfer.FileThumbnail;
import com.cisco.jabber.im.chat.filetransfer.ImageDataHolder;
import com.cisco.jabber.im.chat.preview.FullScreenPreviewActivity;
import com.cisco.jabber.im.teams.mode.FileTransferInfo;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.Image;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileInfo;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileInfoObserver;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileInfoVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileMessageVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileState;
import com.cisco.jabber.jcf.impresenceservicesmodule.SharedContentType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ThumbnailInfo;
import com.cisco.jabber.jcf.impresenceservicesmodule.ThumbnailState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.ecm.EcmBrowserActivity;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.DateTimeUtil;
import com.cisco.jabber.utils.FileIconResolver;
import com.cisco.jabber.utils.FileUtils;
import com.cisco.jabber.utils.Logger;

import app.compat.ViewUtils;

import conversation.ConversationUpdateEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TeamsFileListFragment extends BaseFragment {

    /**
     * Stays null until onViewCreated builds the list, and stays null for good when file sharing is
     * blocked, which is why refreshItem checks it.
     */
    private FileListAdapter adapter;
    /**
     * The adapter holds this same list object, so a row changed here shows after a notify call on
     * the adapter.
     */
    private List<FileTransferInfo> fileItems;
    private IMConversation conversation;
    /**
     * Keyed by file info, so each observer can be detached from the object it was added to.
     * buildFileItems fills the map and removeAllObservers empties it.
     */
    private final Map<AdvancedFileInfo, FileInfoObserver> observers = new HashMap<>();
    private Handler handler = new Handler();

    /**
     * Must run before any rebuild; otherwise the old file info objects keep their observers and a
     * second observer would be added for the same file.
     */
    private void removeAllObservers() {
        for (Map.Entry<AdvancedFileInfo, FileInfoObserver> entry : observers.entrySet()) {
            entry.getKey().removeObserver(entry.getValue());
        }
        observers.clear();
    }

    /**
     * Each file of each message becomes one row, and every file in a message shares that message's
     * sender and timestamp. The rows are then sorted by timestamp, and files still waiting on a
     * thumbnail or download are registered for change callbacks.
     */
    private List<FileTransferInfo> buildFileItems() {
        List<FileTransferInfo> fileTransfers = new ArrayList<>();
        AdvancedFileMessageVector files = conversation.getConversationInstance().getAllFileMessages();
        if (files != null && files.size() > 0) {
            for (int i = 0; i < files.size(); i++) {
                Contact participant = files.get(i).getParticipant().getContact();
                long timeStamp = files.get(i).getUtcTimeStamp();
                AdvancedFileMessage message = files.get(i);
                AdvancedFileInfoVector advancedFileInfoVector = message.getFileList();
                if (null != advancedFileInfoVector) {
                    // The native vector size is narrowed to int for the index loop.
                    int size = (int) advancedFileInfoVector.size();
                    if (size > 0) {
                        // Walks the files of one message from last to first; Collections.sort is
                        // stable, so files with the same timestamp keep this reversed order.
                        for (int j = size - 1; j >= 0; j--) {
                            FileTransferInfo fileTransfer = new FileTransferInfo();
                            AdvancedFileInfo fileInfo = advancedFileInfoVector.get(j);
                            fileTransfer.setFileInfo(fileInfo);
                            fileTransfer.setContact(participant);
                            fileTransfer.setFilePath(fileInfo.getDisplayName());
                            // The file-size slot holds the message timestamp, and both the sort
                            // below and bindDescription read it back from there.
                            fileTransfer.setFileSize(timeStamp);
                            // The downloading flag holds whether the file has a thumbnail, and
                            // onBindViewHolder checks it before showing the thumbnail bytes.
                            fileTransfer.setDownloading(fileInfo.getHasThumbnail());
                            fileTransfer.setContentType(fileInfo.getType());
                            ThumbnailInfo thumbnail = fileInfo.getThumbnail();
                            Image info = thumbnail.getImgInfo();
                            FileThumbnail fileThumbnail = new FileThumbnail(thumbnail.getWidth(), thumbnail.getHeight(), new ImageDataHolder(info));
                            fileTransfer.setTransfer(fileThumbnail);
                            // The file-name slot holds the file id, and refreshItem finds the row
                            // to update by comparing against it.
                            fileTransfer.setFileName(fileInfo.getId());
                            // The local-path slot holds the message id; the row click passes this
                            // value on and does nothing when it is empty.
                            fileTransfer.setLocalPath(message.getId());
                            fileTransfer.setProgress(j);
                            fileTransfer.setDownloadUrl(fileInfo.getLocalPath());
                            fileTransfer.setFileState(fileInfo.getState());
                            // An observer is attached only while something is still pending, so
                            // finished files add no callbacks.
                            if (needsObserver(fileInfo)) {
                                FileInfoObserver observer = new FileInfoObserver(fileInfo);
                                observers.put(fileInfo, observer);
                                fileInfo.addObserver(observer);
                            }
                            fileTransfers.add(fileTransfer);
                        }
                    }
                }
            }
        }
        // Sorts by descending timestamp: for rows stamped 1000 and 2000, compare(first, second)
        // returns Long.compare(2000, 1000) = 1, so the 2000 row comes first.
        Collections.sort(fileTransfers, new Comparator<FileTransferInfo>() {
            @Override
            public int compare(FileTransferInfo o1, FileTransferInfo o2) {
                return Long.compare(o2.getFileSize(), o1.getFileSize());
            }
        });
        return fileTransfers;
    }

    /**
     * Needs both the thumbnail to be not Loaded and the file to be not DownloadCompleted; a Loaded
     * thumbnail alone makes this false whatever the download state is.
     */
    private boolean needsObserver(AdvancedFileInfo info) {
        ThumbnailState thumbnailState = info.getThumbnailState();
        AdvancedFileState fileState = info.getState();
        return thumbnailState != ThumbnailState.Loaded && fileState != AdvancedFileState.DownloadCompleted;
    }

    /**
     * Finds the first row whose stored file id equals this file's id, copies in the fresh
     * thumbnail, state and local path, and redraws only that row. Does nothing before the list
     * exists or when it is empty.
     */
    private void refreshItem(AdvancedFileInfo fileInfo) {
        if (adapter == null || fileItems == null || fileItems.size() <= 0) {
            return;
        }
        for (int i = 0; i < fileItems.size(); i++) {
            FileTransferInfo transferInfo = fileItems.get(i);
            if (TextUtils.equals(transferInfo.getFileName(), fileInfo.getId())) {
                transferInfo.setDownloading(fileInfo.getHasThumbnail());
                ThumbnailInfo thumbnail = fileInfo.getThumbnail();
                Image info = thumbnail.getImgInfo();
                FileThumbnail fileThumbnail = new FileThumbnail(thumbnail.getWidth(), thumbnail.getHeight(), new ImageDataHolder(info));
                transferInfo.setTransfer(fileThumbnail);
                transferInfo.setFileState(fileInfo.getState());
                transferInfo.setDownloadUrl(fileInfo.getLocalPath());
                // Only the first match is updated; the loop stops after it.
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = requireActivity().getIntent().getStringExtra("KEY_TEAMS_CONVERSATION_ID");
        // The conversation id comes from the hosting activity's intent, and buildFileItems depends
        // on this lookup.
        conversation = JcfServiceManager.getInstance().getImServiceManager().getConversation(id);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.teams_file_list_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching here stops observer callbacks from calling refreshItem on an adapter whose
        // views are gone.
        removeAllObservers();
        // The isRegistered check is needed because onViewCreated returns before registering when
        // sharing is blocked.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConversationUpdateEvent event) {
        removeAllObservers();
        // The old list is emptied while the adapter still references it, then swapped for the
        // rebuilt list by setItems.
        fileItems.clear();
        fileItems = buildFileItems();
        adapter.setItems(fileItems);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EmptyRecycleView fileList = ViewUtils.requireViewByIdOrThrow(view, R.id.list);
        View emptyView = ViewUtils.requireViewByIdOrThrow(view, R.id.teams_management_file_empty);
        fileList.setEmptyView(emptyView);
        LinearLayout noPermission = ViewUtils.requireViewByIdOrThrow(view, R.id.teams_management_file_no_permission);
        // Show the no-permission view instead of the list when file sharing is not allowed
        if (ChatUtils.isUploadAndDownloadBlocked()) {
            noPermission.setVisibility(View.VISIBLE);
            fileList.setVisibility(View.GONE);
            // Returning here skips the list build and the event registration, leaving adapter and
            // fileItems null.
            return;
        }
        fileItems = buildFileItems();
        adapter = new FileListAdapter(fileItems);
        fileList.setAdapter(adapter);
        // Registered only after the adapter exists, because onEvent calls adapter.setItems.
        EventBus.getDefault().register(this);
    }

    /**
     * Holds one file info and refreshes its row only on final states: a local path change after
     * DownloadCompleted, or a thumbnail reaching Loaded.
     */
    class FileInfoObserver extends AdvancedFileInfoObserver {
        AdvancedFileInfo info;

        FileInfoObserver(AdvancedFileInfo advancedFileInfo) {
            info = advancedFileInfo;
        }

        @Override
        public void OnLocalPathChanged() {
            // Rows are matched by id in refreshItem, so a null info or an empty id is ignored.
            if (info != null && !TextUtils.isEmpty(info.getId()) &&
                info.getState() == AdvancedFileState.DownloadCompleted) {
                Logger.debug(Logger.LoggerModule.IM, this, "OnLocalPathChanged", "TeamsFileList getLocalPath" + info.getLocalPath());
                refreshItem(info);
            }
        }

        @Override
        public void OnThumbnailStateChanged() {
            if (info != null && !TextUtils.isEmpty(info.getId()) &&
                info.getThumbnailState() == ThumbnailState.Loaded) {
                refreshItem(info);
            }
        }
    }

    /**
     * Binds a name, a source-and-date line and a thumbnail for each row; the list reference can be
     * swapped through setItems.
     */
    class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

        private List<FileTransferInfo> items;

        FileListAdapter(@NonNull List<FileTransferInfo> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FileViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.teams_file_list_item, parent, false));
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
            FileTransferInfo item = items.get(position);
            holder.nameText.setText(item.getFilePath());
            bindDescription(holder.descText, item);
            // Thumbnail order: the loaded thumbnail bytes first, then the local file for GIFs or
            // images, then a generic icon chosen by file name. isDownloading carries hasThumbnail
            // here, and requireNonNull throws if the thumbnail has no image holder.
            if (item.isDownloading() && item.getFileInfo().getThumbnailState().equals(ThumbnailState.Loaded)) {
                AvatarLoader.showAvatarBytes(holder.thumbnail, Objects.requireNonNull(item.getTransfer().getImageHolder()).getImageData());
            } else if (item.isGif() && !TextUtils.isEmpty(item.getDownloadUrl())) {
                AvatarLoader.showAvatarPhoto(holder.thumbnail, item.getDownloadUrl());
            } else if (item.isImage() && !TextUtils.isEmpty(item.getDownloadUrl())) {
                AvatarLoader.showAvatarFile(holder.thumbnail, item.getDownloadUrl());
            }else {
                holder.thumbnail.setImageResource(FileIconResolver.getThumbnailResourceForName(item.getFilePath()));
            }
            // A new listener is set on each bind and captures this position's item, so a recycled
            // view opens the item it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String localFilePath = item.getLocalPath();
                    // Nothing opens for an empty value.
                    if (!TextUtils.isEmpty(localFilePath)) {
                        //if file is from ECM, use ECM preview
                        if (FileUtils.isEcmType(item.getContentType())) {
                            // ECM files open in the ECM browser with the remote path, while other
                            // files use the full-screen preview.
                            EcmBrowserActivity.start(holder.itemView.getContext(), item.getFileInfo().getRemotePath(), item.getFileName(), localFilePath, conversation.getUri());
                        } else {
                            FullScreenPreviewActivity.startPreview(holder.itemView.getContext(), conversation.getUri(), localFilePath, item.getFileName());
                        }
                    }
                }
            });
        }

        // Shows the file source (OneDrive, SharePoint or sender) followed by the date
        private void bindDescription(TextView desc, FileTransferInfo item) {
            SharedContentType type = item.getContentType();
            // The stored timestamp is divided by 1000 before formatting, so 1700000000000 is
            // passed as 1700000000.
            String dateTime = DateTimeUtil.formatDate(getContext(), item.getFileSize() / 1000);

            String descString;
            if (FileUtils.isOneDriveType(type)) {
                descString = getString(R.string.one_drive) + "  " + dateTime;
            } else if (FileUtils.isSharePointType(type)) {
                descString = getString(R.string.share_point) + "  " + dateTime;
            } else {
                // For any other type, the sender contact set in buildFileItems is shown.
                descString = item.getContact().getDisplayName() + "  " + dateTime;
            }
            desc.setText(descString);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Swaps in a new list and redraws every row, because the old and new lists can differ in
         * length and order.
         */
        void setItems(List<FileTransferInfo> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        /**
         * Looks up the three row views once, when the holder is created.
         */
        class FileViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;
            TextView nameText;
            TextView descText;

            FileViewHolder(@NonNull View itemView) {
                super(itemView);

                thumbnail = ViewUtils.requireViewByIdOrThrow(itemView, R.id.teams_file_thumbnail);
                nameText = ViewUtils.requireViewByIdOrThrow(itemView, R.id.teams_file_name);
                descText = ViewUtils.requireViewByIdOrThrow(itemView, R.id.teams_file_desc);
            }
        }
    }
}
