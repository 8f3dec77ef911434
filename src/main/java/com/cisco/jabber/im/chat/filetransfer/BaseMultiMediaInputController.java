/*
 * Drives the horizontal strip of input buttons (file, photo, camera, video, cached file, emoticon)
 * under a chat box. Subclasses pick which media entries appear for a file-transfer state of type T
 * and whether sending is allowed. showPanel creates the adapter and makes the list visible, then
 * updatePanel2 recomputes sendEnabled, rebuilds metaDataList and refreshes the adapter. The
 * adapter reads metaDataList and sendEnabled directly and turns each entry into an icon with a
 * tooltip, an accessibility label and a click handler that forwards to the ItemClickListener.
 */
package com.cisco.jabber.im.chat.filetransfer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import com.cisco.im.intune.R;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.compat.ViewUtils;

import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.ecm.EcmServiceWrapper;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMultiMediaInputController<T> {

    /**
     * Each entry bundles the icon, a content description for the enabled state, another for the
     * disabled state, and the tooltip text resource.
     */
    public enum MetaData {
        EMOTICON(com.cisco.im.intune.R.drawable.ic_input_emoticon, com.cisco.im.intune.R.string.label_emo_button, com.cisco.im.intune.R.string.label_emo_button, com.cisco.im.intune.R.string.emoji_toast),
        CAMERA(com.cisco.im.intune.R.drawable.icon_filetransfer_camera, com.cisco.im.intune.R.string.camera_content_description, com.cisco.im.intune.R.string.disabled_camera_content_description, com.cisco.im.intune.R.string.camera_toast),
        VIDEO(com.cisco.im.intune.R.drawable.icon_filetransfer_take_video, com.cisco.im.intune.R.string.video_content_description, com.cisco.im.intune.R.string.disabled_video_content_description, com.cisco.im.intune.R.string.video_toast),
        SEND_PHOTO(com.cisco.im.intune.R.drawable.icon_filetransfer_image, com.cisco.im.intune.R.string.send_photo_content_description, com.cisco.im.intune.R.string.disabled_send_photo_content_description, com.cisco.im.intune.R.string.send_photo_toast),
        SEND_FILE(com.cisco.im.intune.R.drawable.icon_filetransfer_file, com.cisco.im.intune.R.string.send_file_content_description, com.cisco.im.intune.R.string.disabled_send_file_content_description, com.cisco.im.intune.R.string.send_file_toast),
        CACHED_FILE(com.cisco.im.intune.R.drawable.icon_filetransfer_cached_file, com.cisco.im.intune.R.string.received_file_content_description, com.cisco.im.intune.R.string.disabled_received_file_content_description, com.cisco.im.intune.R.string.send_cached_file_toast);

        @DrawableRes
        public final int icon;
        public final int contentDescriptionDefault;
        public final int contentDescriptionDisabled;
        public final int toastNote;

        MetaData(@DrawableRes int icon, int contentDescriptionDefault, int contentDescriptionDisabled,
                 int toastNote) {
            this.icon = icon;
            this.contentDescriptionDefault = contentDescriptionDefault;
            this.contentDescriptionDisabled = contentDescriptionDisabled;
            this.toastNote = toastNote;
        }
    }

    public interface ItemClickListener {
        void onItemClick(MetaData metaData);
    }

    private MetaData selectedMetaData;

    /**
     * Protected so subclasses can fill it in populateItems; the adapter reads it by position.
     */
    protected final List<MetaData> metaDataList = new ArrayList<>();
    private Fragment fragment;
    private RecyclerView recyclerView;
    private IMConversation imConvDelegate;
    private EcmServiceWrapper fileTransferSettings = JcfServiceManager.getInstance().getEcmService();
    private boolean sendEnabled;
    private ItemClickListener clickListener;
    /**
     * Created in showPanel, so updatePanel2 depends on showPanel having run first.
     */
    private BaseMultiMediaInputController<T>.MetaDataAdapter adapter;

    public BaseMultiMediaInputController(Fragment fragment, RecyclerView recyclerView, IMConversation imConvDelegate,
                                         ItemClickListener clickListener) {
        this.fragment = fragment;
        this.recyclerView = recyclerView;
        this.clickListener = clickListener;
        this.imConvDelegate = imConvDelegate;
    }

    /**
     * Subclass entries come first and EMOTICON is always appended last, so the strip is never
     * empty even when populateItems adds nothing.
     */
    private void rebuildItems(T fileType) {
        metaDataList.clear();
        populateItems(fileType);
        metaDataList.add(MetaData.EMOTICON);

    }

    public abstract void populateItems(T fileType);

    public abstract boolean isFileTransferEnabled(T fileType);

    public void hidePanel() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressLint("InflateParams")
    public void showPanel(T fileType) {
        adapter = new MetaDataAdapter(fragment.getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(fragment.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setVisibility(View.VISIBLE);
        // The list is visible by this point, so the visibility check in updatePanel2 passes and
        // the items are built straight away.
        updatePanel2(fileType);
    }

    /**
     * Does nothing while the panel is hidden or the view is missing, so state changes reaching a
     * closed panel are only applied at the next showPanel.
     */
    public void updatePanel2(T fileType) {
        if (recyclerView != null && recyclerView.getVisibility() == View.VISIBLE){
            Logger.info(Logger.LoggerModule.IM, this, "updatePanel(): ",
                    "ImConvDelegateInUi: %s; fileType: %s; isAddParticipantsEnabled: %s",
                    imConvDelegate == null, fileType);
            // The enabled flag is computed before the items are rebuilt, so the notify call below
            // binds every row against the new state.
            sendEnabled = isFileTransferEnabled(fileType);
            rebuildItems(fileType);
            adapter.notifyDataSetChanged();
        }
    }

    private class MetaDataAdapter extends RecyclerView.Adapter<MetaDataAdapter.ItemViewHolder> {

        private Context context;

        private MetaDataAdapter(Context context) {
            this.context = context;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public ItemViewHolder(View itemView) {
                super(itemView);
            }
        }

        private void setTooltip(View view, @StringRes int stringRes) {
            // Resource ids are positive, so a zero or negative value means no tooltip is set.
            if (stringRes > 0) {
                TooltipCompat.setTooltipText(view, context.getString(stringRes));
            }
        }

        @Override
        public int getItemCount() {
            return metaDataList.size();
        }

        public MetaData getItem(int position) {
            return metaDataList.get(position);
        }

        /**
         * EMOTICON stays usable regardless of file-transfer state; every other entry follows
         * sendEnabled.
         */
        public boolean isItemEnabled(int position) {
            MetaData metaData = getItem(position);
            switch (metaData) {
                case EMOTICON:
                    return true;
                default:
                    return sendEnabled;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder itemViewHolder, @SuppressLint("RecyclerView") int position) {
            ImageView imageView = (ImageView) ViewUtils.requireViewByIdOrThrow(itemViewHolder.itemView,R.id.icon);
            MetaData metaData = getItem(position);
            boolean isEnabled = isItemEnabled(position);
            // The send-file row gets a fixed view id that other code can target. Every other row
            // is reset to NO_ID, because recycled views may still carry that id from an earlier
            // bind.
            if(metaData == MetaData.SEND_FILE){
                itemViewHolder.itemView.setId(com.cisco.im.intune.R.id.fte_ecm_target_id);
                // A disabled send-file button is re-enabled when the ECM service reports itself
                // enabled, so files can still be sent through ECM when direct transfer is off.
                if (!isEnabled && fileTransferSettings.isEcmEnabled()) {
                    isEnabled = true;
                }
            } else {
                itemViewHolder.itemView.setId(View.NO_ID);
            }

            imageView.setImageResource(metaData.icon);
            setTooltip(itemViewHolder.itemView, metaData.toastNote);
            // The label follows the final enabled state, including the ECM override, so screen
            // readers announce the disabled wording only for buttons that really are inactive.
            imageView.setContentDescription(context.getString(isEnabled ?
                    metaData.contentDescriptionDefault : metaData.contentDescriptionDisabled));
            imageView.setEnabled(isEnabled);
            if (isEnabled) {
                itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedMetaData = metaData;
                        if(clickListener != null) clickListener.onItemClick(adapter.getItem(position));
                    }
                });
            } else {
                // Clearing the listener matters for recycled views, which could otherwise keep a
                // handler from an enabled row.
                itemViewHolder.itemView.setOnClickListener(null);
            }
        }

        @Override
        @NonNull
        public BaseMultiMediaInputController<T>.MetaDataAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(com.cisco.im.intune.R.layout.multimedia_input_item, parent, false);
            return new ItemViewHolder(view);
        }
    }
}
