/*
 * Shows voicemails in a RecyclerView and keeps each row in step with playback, contact changes,
 * audio routing and proximity dimming; subclasses choose which voicemails appear through
 * getVoicemails. Services are fetched in onAttach and the view and adapter are built in
 * onCreateView, so both must run before onStart. onStart and onStop register and unregister this
 * fragment with the player, the list manager, the audio manager, the contact delegate and EventBus
 * as a matched pair. Row updates are either a full reset through setVoicemails or a targeted
 * notifyItemChanged call with a string payload, which VoicemailAdapter's payload bind turns into
 * one holder update. Playback also drives a snackbar naming the output device and the
 * keep-screen-on window flag.
 */
package com.cisco.jabber.vvm;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailError;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.audio.AudioRouteHelper;
import com.cisco.jabber.service.audio.AudioServiceManager;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.service.vvm.VoicemailAttachmentManager;
import com.cisco.jabber.service.vvm.VoicemailListManager;
import com.cisco.jabber.service.vvm.VvmContactDelegate;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.ProximityDimManager;
import com.cisco.jabber.widget.choice.SelectableAdapter;
import com.cisco.jabber.widget.choice.SelectionModeHelper;
import com.cisco.jabber.widget.update.ContactFinder;
import com.google.android.material.snackbar.Snackbar;
import com.microsoft.intune.mam.client.view.MAMWindowManagement;

import app.compat.AccessibilityUtils;
import app.compat.ViewUtils;
import events.VmStatusChangedEvent;
import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;
import app.startup.ToastHelper;
import app.voicemail.audio.VoicemailListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseVmFragment extends BaseFragment implements VvmContactDelegate.VvmContactListener, VoicemailListManager.VoicemailListener, VoicemailPlayer.PlaybackListener, AudioServiceManager.AudioServiceListener, ProximityDimManager.DimListener, SelectableAdapter.SelectionListener<Voicemail> {
    /**
     * Set by InboxFragment when a row is tapped on a phone, so that its onStop leaves playback
     * running; it is cleared on every stop.
     */
    protected boolean itemClicked;
    protected RecyclerView recyclerView;
    protected View emptyView;
    protected TextView emptyTextView;
    protected Button optionButton;
    /**
     * The shared player singleton, set in onAttach. Its voicemail id marks which row is playing,
     * and refreshPlayingItem relies on that.
     */
    protected VoicemailPlayer voicemailController;
    /**
     * String resource id that InboxFragment sets in onViewCreated and passes to deleteAt while a
     * delete is pending.
     */
    protected int deleteMessageRes;
    protected VoicemailAdapter adapter;
    /**
     * The list manager: it supplies the voicemails and owns the undo timer and the last-change
     * time used by startPlayback and onEvent.
     */
    protected VoicemailListManager vvmPlayer;
    protected VoicemailAttachmentManager vvmFileService;
    protected VvmContactDelegate vvmContactService;
    protected TelephonyController telephonyService;
    private AudioServiceManager audioManager;
    private VoicemailListener parentListener;
    private Snackbar snackbar;
    /**
     * Created each time the adapter attaches to a RecyclerView and unregistered on detach; it
     * pushes the item count to accessibility on every full data change.
     */
    private RecyclerView.AdapterDataObserver dataObserver;

    /**
     * Only a snackbar that is currently shown is dismissed; the reference itself is kept.
     */
    private void dismissSnackbar() {
        if (this.snackbar != null && this.snackbar.isShown()) {
            this.snackbar.dismiss();
        }

    }

    /**
     * Chooses the message from the current device. A Bluetooth headset gets the Bluetooth text,
     * and phone or wired headset with the speaker off gets the earpiece text. Any other case, such
     * as the speaker being on, dismisses the snackbar instead. The snackbar is indefinite, so it
     * stays until playback stops or the fragment stops.
     */
    private void showPlaybackSnackbar() {
        // Without this guard getActivity could be null when an audio callback arrives after the
        // fragment is detached.
        if (this.isAdded()) {
            Activity activity = this.getActivity();
            View view = activity.findViewById(R.id.content_frame);
            if (view == null) {
                // Falls back to the fragment's own root when the activity has no content frame.
                view = this.getView();
            }

            if (view != null) {
                if (JcfServiceManager.getInstance().getAudioServiceManager().getCurrentDevice().equals(AudioServiceManager.AudioDevice.BLUETOOTH_HEADSET)) {
                    this.snackbar = Snackbar.make(view, R.string.vvm_play_by_bluetooth, Snackbar.LENGTH_INDEFINITE);
                    this.snackbar.show();
                } else if (JcfServiceManager.getInstance().getAudioServiceManager().getCurrentDevice().equals(AudioServiceManager.AudioDevice.PHONE_OR_HEADSET) && !JcfServiceManager.getInstance().getAudioServiceManager().isSpeakerOn()) {
                    this.snackbar = Snackbar.make(view, R.string.vvm_play_by_earpiece, Snackbar.LENGTH_INDEFINITE);
                    this.snackbar.show();
                } else {
                    this.dismissSnackbar();
                }
            }
        }

    }

    /**
     * Records the current time as the list manager's last change and starts its undo timer;
     * onEvent later resets the time to -1 and cancels the timer.
     */
    protected void startPlayback() {
        this.vvmPlayer.setLastChangeTime(System.currentTimeMillis());
        this.vvmPlayer.undoTimer.start();
    }

    /**
     * Trash shows the option button only when it has voicemails, while Inbox always hides it. For
     * example, a Trash list with 0 items gets the button GONE and the empty view VISIBLE. The
     * empty view uses INVISIBLE rather than GONE, so it keeps its layout space.
     */
    protected void updateEmptyState() {
        int count = this.getVoicemails().size();
        if (this instanceof TrashFragment) {
            ViewUtils.setVisibleOrGone(this.optionButton, true);
            this.optionButton.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            this.emptyView.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
        } else if (this instanceof InboxFragment) {
            ViewUtils.setVisibleOrGone(this.optionButton, false);
            this.emptyView.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
        }

    }

    /**
     * Only the page the user can see forwards the selection to the parent, so a hidden sibling
     * page cannot report a change.
     */
    private void notifySelected(Voicemail vm) {
        if (this.getUserVisibleHint()) {
            this.parentListener.onVoicemailDeleted(vm);
        }

    }

    /**
     * Scans the rows linearly for the one whose unique identifier matches the player's voicemail
     * id, and notifies only the first match. If nothing matches, no row is touched.
     */
    private void refreshPlayingItem(String payload) {
        int i;
        for (i = 0; i < this.adapter.getItemCount(); ++i) {
            Voicemail item = this.adapter.getVoicemail(i);
            if (TextUtils.equals(this.voicemailController.getVoicemailId(), item.getUniqueIdentifier())) {
                this.adapter.notifyItemChanged(i, payload);
                break;
            }
        }

    }

    /**
     * Hook for subclasses; InboxFragment overrides it to add an avatar click listener after the
     * common bind.
     */
    public void bindVoicemailRow(VoicemailViewHolder holder, Voicemail voicemail) {
        holder.bind(voicemail);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vvm_listview, container, false);
        this.recyclerView = view.findViewById(R.id.list_view);
        this.emptyView = view.findViewById(android.R.id.empty);
        this.emptyTextView = this.emptyView.findViewById(R.id.tv_empty);
        this.optionButton = view.findViewById(R.id.option_button);
        // The adapter exists only from here on, so onStart and every listener callback depend on
        // onCreateView having run.
        this.adapter = new VoicemailAdapter();
        this.adapter.setVoicemails(this.getVoicemails());
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.setSelectionHelper(new SelectionModeHelper());
        this.adapter.setSelectionListener(this);
        // Trash empty-state art and text serve as the default; InboxFragment replaces them in
        // onViewCreated.
        this.emptyTextView.setCompoundDrawablesWithIntrinsicBounds(0, VMFilterAdapter.VMFilterItem.TRASH.getEmptyDrawableId(), 0, 0);
        this.emptyTextView.setText(VMFilterAdapter.VMFilterItem.TRASH.getEmptyStringId());
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // The player and services are fetched here, before onCreate and onCreateView, so every
        // later lifecycle step can use them.
        this.voicemailController = VoicemailPlayer.getInstance();
        this.initServices();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent fragment must implement VoicemailListener, or this cast throws
        // ClassCastException.
        this.parentListener = (VoicemailListener) this.getParentFragment();
        // Proximity dimming is used only on phones; onDestroy removes the listener under the same
        // condition.
        if (!this.isTablet()) {
            ProximityDimManager.getInstance(this.getActivity()).addListener(this);
        }
    }

    private void initServices() {
        JcfServiceManager jcfManager = JcfServiceManager.getInstance();
        this.vvmPlayer = jcfManager.getVoicemailServiceManager().getVoicemailListManager();
        this.vvmFileService = jcfManager.getVoicemailServiceManager().getAttachmentManager();
        this.vvmContactService = jcfManager.getVoicemailServiceManager().getContactDelegate();
        this.telephonyService = jcfManager.getTelephonyServiceManager().getTelephonyController();
        this.audioManager = jcfManager.getAudioServiceManager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!this.isTablet()) {
            ProximityDimManager.getInstance(this.getActivity()).removeListener(this);
        }
    }

    /**
     * Lets the parent react to selection mode starting. Returning false here means the base
     * creates no mode; InboxFragment inflates its menu and returns true.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        Fragment parent = this.getParentFragment();
        if (parent instanceof BaseFragment) {
            BaseFragment base = (BaseFragment) parent;
            base.onRefresh2();
        }

        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return true;
    }

    /**
     * Pairs with onRefresh2 in onCreateActionMode, so the parent is released whenever selection
     * mode ends.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Fragment parent = this.getParentFragment();
        if (parent instanceof BaseFragment) {
            BaseFragment base = (BaseFragment) parent;
            base.onRelease();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop dismissed the snackbar, so it is shown again if audio is still playing when the
        // fragment comes back.
        if (this.voicemailController.isPlaying()) {
            this.showPlaybackSnackbar();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Player callbacks such as onPlayStateChanged and onProgress reach this fragment only on
        // phones.
        if (!this.isTablet()) {
            this.voicemailController.addListener(this);
        }
        // Reloads the list because changes made while stopped were missed once onStop removed the
        // listeners.
        this.adapter.setVoicemails(this.getVoicemails());
        this.updateEmptyState();
        this.vvmPlayer.addListener(this);
        this.audioManager.addListener(this);
        this.vvmContactService.scheduleContactRefresh();
        this.vvmContactService.addListener(this);
        // EventBus throws if the same subscriber is registered twice, so this must stay paired
        // with the unregister in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        this.dismissSnackbar();
        this.getActivity().setVolumeControlStream(Integer.MIN_VALUE);
        this.vvmPlayer.loading = false;
        if (!this.isTablet()) {
            this.voicemailController.removeListener(this);
        }
        this.vvmContactService.removeListener(this);
        this.vvmPlayer.removeListener(this);
        this.audioManager.removeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends selection mode so the action mode cannot outlive the list view it acts on.
        this.adapter.finishSelectionMode();
    }

    private void refreshAdapter() {
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Must return a list the adapter may sort in place, because setVoicemails reorders its
     * argument before copying it.
     */
    public abstract List<Voicemail> getVoicemails();

    @Override
    public void onUserVisibilityChanged(boolean visible) {
        if (!visible) {
            this.adapter.finishSelectionMode();
        }

    }

    /**
     * Every row whose contact URI matches is refreshed, with no early exit, because one contact
     * can have left several voicemails. Null contacts and contacts without a URI are ignored.
     */
    @Override
    public void onContactAdded(Contact contact) {
        if (contact != null && contact.getUri() != null) {
            for (int i = 0; i < this.adapter.getItemCount(); ++i) {
                if (this.adapter.getContact(i) != null && TextUtils.equals(this.adapter.getContact(i).getUri(), contact.getUri())) {
                    this.adapter.notifyItemChanged(i, "refresh_populate");
                }
            }
        }

    }

    @Override
    public void onContactChanged(Contact contact) {
        if (contact != null && contact.getUri() != null) {
            AdapterPayloadDispatcher.notifyPresence(this.recyclerView, this.adapter, contact.getUri());
        }

    }

    @Override
    public void onProximityChanged(boolean near) {
        // Dims only when the phone is near the face during playback; onDimChanged then switches
        // the speaker.
        if (near && this.voicemailController.isPlaying()) {
            ProximityDimManager.getInstance(this.getActivity()).tryDim(this.getActivity());
        }

    }

    @Override
    public void onDimChanged(boolean dim) {
        // A dimmed screen (ear to the phone) turns the speaker off, and an undimmed one turns it
        // back on. For example, dim=true gives setSpeakerOn(false). This happens only when audio
        // is routed, a voicemail is playing and no call is active, so call audio is never changed
        // here.
        boolean inCall = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().hasActiveCall();
        if (AudioRouteHelper.isRouted(this.audioManager) && VoicemailPlayer.getInstance().isPlaying() && !inCall) {
            this.audioManager.setSpeakerOn(!dim);
        }

    }

    @Override
    public void onVoicemailChanged() {
        this.adapter.setVoicemails(this.getVoicemails());
        this.updateEmptyState();
    }

    @Override
    public void onServiceStopped() {
        // Sends the refresh_unread payload to every row so each one redraws only its read/unread
        // typeface.
        this.adapter.notifyItemRangeChanged(0, this.adapter.getItemCount(), "refresh_unread");
    }

    @Override
    public void onSingleSelectionCleared() {
        this.notifySelected((Voicemail) null);
    }

    /**
     * Only shows the loading state with the given value; onEvent hides it again when a status
     * change arrives.
     */
    public void deleteAt(int index) {
        this.showLoading(index);
    }

    @Override
    public void onRegisterResult(boolean result, VoicemailError errType) {
        // A failed registration always stops the player; the offline toast appears only if
        // something was playing and the fragment still has an activity.
        if (!result) {
            if (this.voicemailController.isPlaying() && this.getActivity() != null) {
                ToastHelper.makeWarningToastFromResource(this.getActivity(), R.string.vvm_cannot_play_network_offline, Toast.LENGTH_SHORT).show();
            }

            this.voicemailController.stop();
        }

    }

    @Override
    public void onPlayStateChanged(String path, boolean isStart) {
        // keep the screen on while a voicemail is playing
        if (isStart) {
            // The snackbar is shown on start and dismissed on stop, and the flag is cleared
            // through the window-management wrapper rather than directly on the window.
            this.showPlaybackSnackbar();
            this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.dismissSnackbar();
            MAMWindowManagement.clearFlags(this.getActivity().getWindow(), WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // A full refresh so every row redraws its play state, not just the one that started or
        // stopped.
        this.refreshAdapter();
        Logger.debug(Logger.LoggerModule.VVM, this, "BaseVmFragment onPlayStateChanged", path, isStart);
    }

    @Override
    public void onAudioDeviceChanged(AudioServiceManager.AudioDevice device) {
        if (this.voicemailController.isPlaying()) {
            this.showPlaybackSnackbar();
        }

    }

    @Override
    public void onAudioStateChanged(boolean enabled) {
    }

    @Override
    public void onAudioEnabledChanged(boolean enabled) {
        if (this.voicemailController.isPlaying()) {
            this.showPlaybackSnackbar();
        }

    }

    @Override
    public void onSelectionCountChanged(ActionMode am, int count) {
    }

    @Override
    public void onItemClicked(View view, Voicemail vm) {
        this.parentListener.onVoicemailRead(vm);
        Logger.info(Logger.LoggerModule.VVM, "BaseVmFragment", "onItemClick", "click on item %s", vm.getUniqueIdentifier());
    }

    /**
     * May be called off the main thread, so the row refresh is posted to the UI thread, and only
     * while the fragment is added.
     */
    @Override
    public void onProgress(String path, int voiceProgress) {
        if (this.isAdded()) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseVmFragment.this.refreshPlayingItem("refresh_populate");
                    Logger.debug(Logger.LoggerModule.VVM, this, "BaseVmFragment onProgressUpdated", path, voiceProgress);
                }
            });
        }
    }

    @Override
    public void onCompleted(String path) {
        // Tells only the playing row to reset its playback controls.
        this.refreshPlayingItem("refresh_stop");
    }

    @Override
    public void onStopped(String path) {
    }

    @Override
    public void onError(String path) {
        // Any player error is reported as an unsupported format, and then every row is redrawn.
        ToastHelper.makeWarningToastFromResource(this.getActivity(), R.string.vvm_format_not_support, Toast.LENGTH_SHORT).show();
        Logger.debug(Logger.LoggerModule.VVM, this, "BaseVmFragment onError", path);
        this.refreshAdapter();
    }

    @Override
    public void onAudioRouteChanged(boolean routed) {
        if (this.voicemailController.isPlaying()) {
            this.showPlaybackSnackbar();
        }

    }

    @Override
    public void onContactPhotoUpdated(String oldIdentifier, String newIdentifier) {
        AdapterPayloadDispatcher.notifyPhoto(this.recyclerView, this.adapter, oldIdentifier, newIdentifier);
    }

    /**
     * Delivered on the main thread. It undoes what deleteAt and startPlayback set up: the
     * last-change time is reset to -1, loading is hidden and the undo timer is cancelled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VmStatusChangedEvent event) {
        Logger.info(Logger.LoggerModule.VVM, "BaseVmFragment", "VMStatusChangedEvent", "voice mail status changed");
        this.vvmPlayer.setLastChangeTime(-1L);
        this.hideLoading();
        this.vvmPlayer.undoTimer.cancel();
    }

    /**
     * Holds its own copy of the voicemails, sorted newest first. It implements ContactFinder so
     * AdapterPayloadDispatcher can map rows to contacts for presence and photo updates.
     */
    class VoicemailAdapter extends SelectableAdapter<VoicemailViewHolder, Voicemail> implements ContactFinder {
        private final LayoutInflater inflater;
        private ArrayList<Voicemail> voicemails;

        VoicemailAdapter() {
            this.voicemails = new ArrayList();
            this.inflater = LayoutInflater.from(BaseVmFragment.this.getActivity());
        }

        /**
         * Items are the same when their unique identifiers match, even if they are different
         * objects after a reload.
         */
        @Override
        public boolean areItemsEqual(Voicemail lhs, Voicemail rhs) {
            return TextUtils.equals(lhs.getUniqueIdentifier(), rhs.getUniqueIdentifier());
        }

        @Override
        public Contact getContact(int position) {
            Voicemail vm = this.getVoicemail(position);
            return BaseVmFragment.this.vvmContactService.getContact(vm);
        }

        @Override
        public int getItemCount() {
            return this.voicemails.size();
        }

        /**
         * A position past the end returns -1. Otherwise the GUID must parse as a decimal long, or
         * parseLong throws NumberFormatException.
         */
        @Override
        public long getItemId(int position) {
            if (position > this.getItemCount() - 1) {
                return -1L;
            } else {
                Voicemail vm = this.getVoicemail(position);
                return Long.parseLong(vm.getGuid());
            }
        }

        @Override
        protected Voicemail getItem(int pos) {
            return this.getVoicemail(pos);
        }

        public Voicemail getVoicemail(int position) {
            return this.voicemails.get(position);
        }

        /**
         * A full bind: it first applies the selection-mode state, then hands the row to the
         * fragment's bindVoicemailRow hook.
         */
        @Override
        public void onBindViewHolder(VoicemailViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.setActionMode(this.isInSelectionMode());
            BaseVmFragment.this.bindVoicemailRow(holder, this.getItem(position));
        }

        /**
         * Only the first payload is inspected. For example, "refresh_stop" calls stopPlayback and
         * nothing else. Unknown payloads go to AdapterPayloadDispatcher, and a null or empty list
         * falls back to the full bind.
         */
        @Override
        public void onBindViewHolder(VoicemailViewHolder holder, int position, List<Object> payloads) {
            if (payloads != null && payloads.size() != 0) {
                if (Objects.equals(payloads.get(0), "refresh_unread")) {
                    holder.updateTypeface(this.getItem(position));
                } else if (Objects.equals(payloads.get(0), "refresh_stop")) {
                    holder.stopPlayback();
                } else if (Objects.equals(payloads.get(0), "refresh_populate")) {
                    holder.bind(this.getItem(position));
                } else if (Objects.equals(payloads.get(0), "refresh_ActionPlay")) {
                    holder.showPlaying();
                } else if (Objects.equals(payloads.get(0), "refresh_ActionStop")) {
                    holder.showIdle();
                } else {
                    AdapterPayloadDispatcher.bindWithPayloads(this, holder, position, payloads);
                }
            } else {
                this.onBindViewHolder(holder, position);
            }

        }

        @Override
        public VoicemailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.inflater.inflate(R.layout.vvm_messagelist_row, parent, false);
            return new VoicemailViewHolder(view);
        }

        /**
         * Sorts the caller's list in place, then copies it, so later changes to the caller's list
         * do not reach the adapter. notifyDataSetChanged also triggers the accessibility observer.
         */
        public void setVoicemails(List<Voicemail> mVoicemails) {
            Collections.sort(mVoicemails, new VoicemailAdapter.DateComparator());
            this.voicemails = new ArrayList(mVoicemails);
            this.notifyDataSetChanged();
        }

        @Override
        public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // A new observer replaces the field each time the adapter is attached.
            BaseVmFragment.this.dataObserver = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    AccessibilityUtils.updateItemCount(recyclerView, BaseVmFragment.VoicemailAdapter.this.getItemCount());
                }
            };
            this.registerAdapterDataObserver(BaseVmFragment.this.dataObserver);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            // The null check covers a detach without any earlier attach.
            if (BaseVmFragment.this.dataObserver != null) {
                this.unregisterAdapterDataObserver(BaseVmFragment.this.dataObserver);
            }

        }

        // newest voicemail first
        private class DateComparator implements Comparator<Voicemail> {
            private DateComparator() {
            }

            @Override
            public int compare(Voicemail lhs, Voicemail rhs) {
                // Arguments are swapped to put the newest first. For example, with dates 100 and
                // 200, compare(older, newer) is Long.compare(200, 100) = 1, so the 200 item sorts
                // ahead.
                return Long.compare(rhs.getDate(), lhs.getDate());
            }
        }
    }
}
