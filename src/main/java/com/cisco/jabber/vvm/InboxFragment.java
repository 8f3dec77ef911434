/*
 * Inbox list of voicemails whose folder is Inbox or Unknow. It adds a selection action mode for
 * delete, mark read and mark unread, opens a contact profile when an avatar is tapped, and plays
 * attachments once they finish downloading. Attachment start and stop events switch the matching
 * row's indicator, and a start also begins playback of the first attachment. Playback survives
 * recreation: onSaveInstanceState stores whether audio was playing, onViewCreated reads it into
 * needPlay, and onStart resumes it once. onStop pauses playback unless a row tap or the proximity
 * dim explains the stop.
 */
package com.cisco.jabber.vvm;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailFolderType;
import com.cisco.jabber.service.vvm.VoicemailAttachmentManager;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.ProximityDimManager;

import app.notification.NotificationHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InboxFragment extends BaseVmFragment implements View.OnClickListener, VoicemailAttachmentManager.AttachmentListener {
    /**
     * Set only from saved state and consumed by the next onStart, so playback resumes at most once
     * after recreation.
     */
    private boolean needPlay;

    public InboxFragment() {
    }

    /**
     * Only the first matching row is updated: a start gets refresh_ActionPlay and a stop gets
     * refresh_ActionStop. On a start it also cancels the voicemail notification, plays attachment
     * index 0 and records the voicemail id so that refreshPlayingItem can find the row later.
     */
    @Override
    public void onAttachmentStateChanged(Voicemail vm, boolean isStart) {
        if (this.isAdded()) {
            for (int i = 0; i < this.adapter.getItemCount(); ++i) {
                Voicemail voicemail = this.adapter.getVoicemail(i);
                if (voicemail != null && voicemail.isEqual(vm)) {
                    if (isStart) {
                        this.adapter.notifyItemChanged(i, "refresh_ActionPlay");
                    } else {
                        this.adapter.notifyItemChanged(i, "refresh_ActionStop");
                    }
                    break;
                }
            }

            Logger.debug(Logger.LoggerModule.VVM, this, "InboxFragment onFetchVMAttachment", isStart + " " + vm.getUniqueIdentifier());
            if (isStart) {
                NotificationHelper.cancelVoicemailNotification();
                this.voicemailController.play(this.vvmFileService.getAttachmentPath(vm, 0), vm.getSecure());
                this.voicemailController.setVoicemailId(vm.getUniqueIdentifier());
            }

        }
    }

    /**
     * Shows the deleting state, starts the undo timer, hands the current selection to the list
     * manager as pending deletions, then marks each one deleted locally. There is a 100 ms pause
     * between items, and an interrupt is only logged, so the loop continues.
     */
    private void deleteSelected() {
        List<Voicemail> selectedVmList = this.adapter.getSelectedItems();
        Logger.debug(Logger.LoggerModule.VVM, this, "deleteSelectedItems", "TO Delete %d", selectedVmList.size());
        this.deleteAt(this.deleteMessageRes);
        this.startPlayback();
        List<Voicemail> pendingDeleted = this.adapter.getSelectedItems();
        this.vvmPlayer.setPendingDeleted(pendingDeleted);

        for (int i = 0; i < pendingDeleted.size(); ++i) {
            this.markDeleted(pendingDeleted.get(i));
            // short pause between consecutive delete requests
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Logger.warn(Logger.LoggerModule.VVM, this, "delete voicemail", " %s one", new Object[]{i + "st"});
            }
        }

    }

    /**
     * Marks the voicemail both read and deleted. The player stops if this voicemail's first
     * attachment is playing or loaded, so a deleted message does not keep sounding.
     */
    private void markDeleted(Voicemail voicemail) {
        voicemail.setRead(true);
        voicemail.setDeleted(true);
        String atsPath = this.vvmFileService.getAttachmentPath(voicemail, 0);
        if (this.voicemailController.isPathPlaying(atsPath) || this.voicemailController.isPathLoaded(atsPath)) {
            this.voicemailController.stop();
        }

    }

    /**
     * Returns true at the first unread item in the selection. An empty or fully read selection
     * returns false; for example, a selection of [read, unread] returns true.
     */
    private boolean hasUnread() {
        List<Voicemail> selectedVmList = this.adapter.getSelectedItems();
        Iterator<Voicemail> iterator = selectedVmList.iterator();

        Voicemail vm;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            vm = iterator.next();
        } while (vm.getRead());

        return true;
    }

    /**
     * Sets the same read flag on every selected voicemail.
     */
    private void setSelectedRead(boolean isRead) {
        Logger.debug(Logger.LoggerModule.VVM, this, "markSelectedItems", "Mark UNread %d", new Object[]{this.adapter.getSelectedItems().size()});
        Iterator<Voicemail> iterator = this.adapter.getSelectedItems().iterator();

        while (iterator.hasNext()) {
            Voicemail vm = iterator.next();
            Logger.info(Logger.LoggerModule.VVM, this, "markSelectedItems", "voicemail callername =%s callernum =%s ", vm.getCallerName(), vm.getCallerNumber());
            vm.setRead(isRead);
        }

    }

    /**
     * Always false here; when it returns true, both the mark and unmark items stay hidden.
     */
    protected boolean isReadOnly() {
        return false;
    }

    @Override
    public List<Voicemail> getVoicemails() {
        // A new list is built on every call, so the adapter's in-place sort never reorders the
        // list manager's own list.
        ArrayList voicemails = new ArrayList();
        Iterator<Voicemail> iterator = this.vvmPlayer.getVoicemails().iterator();

        while (iterator.hasNext()) {
            Voicemail vm = iterator.next();
            if (vm.getFolderType() == VoicemailFolderType.Inbox || vm.getFolderType() == VoicemailFolderType.Unknow) {
                voicemails.add(vm);
            }
        }

        return voicemails;
    }

    @Override
    public void onSelectionCountChanged(ActionMode mode, int count) {
        super.onSelectionCountChanged(mode, count);
        MenuItem markItem = mode.getMenu().findItem(R.id.vm_actionmode_list_mark);
        MenuItem unmarkItem = mode.getMenu().findItem(R.id.vm_actionmode_list_unmark);
        // Exactly one of mark and unmark is visible. For example, if 3 items are selected and 1 is
        // unread, mark shows; once all are read, unmark shows.
        markItem.setVisible(!this.isReadOnly() && this.hasUnread());
        unmarkItem.setVisible(!this.isReadOnly() && !this.hasUnread());
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.vm_actionmode_list_delete:
                Logger.action(Logger.LoggerModule.VVM, "InboxFragment", "onActionItemClicked#actionModeDelete", "[Jabber].[UI_ACTION].[CLICK]");
                this.deleteSelected();
                break;
            case R.id.vm_actionmode_list_mark:
                Logger.action(Logger.LoggerModule.VVM, "InboxFragment", "onActionItemClicked#actionModeMark", "[Jabber].[UI_ACTION].[CLICK]");
                this.setSelectedRead(true);
                break;
            case R.id.vm_actionmode_list_unmark:
                Logger.action(Logger.LoggerModule.VVM, "InboxFragment", "onActionItemClicked#actionModeUnmark", "[Jabber].[UI_ACTION].[CLICK]");
                this.setSelectedRead(false);
        }

        // Every click, including an unknown item, finishes the mode, which ends selection and
        // leads to onDestroyActionMode.
        mode.finish();
        return true;
    }

    @Override
    public void bindVoicemailRow(VoicemailViewHolder holder, Voicemail voicemail) {
        super.bindVoicemailRow(holder, voicemail);
        // onClick reads the voicemail back from the avatar's tag, so it relies on the holder
        // tagging the avatar when it binds.
        holder.avatar.setOnClickListener(this);
    }

    @Override
    public void onItemClicked(View view, Voicemail vm) {
        super.onItemClicked(view, vm);
        if (!this.isTablet()) {
            // Tells onStop not to pause playback when a row tap moves the user away on a phone.
            this.itemClicked = true;
        }

    }

    @Override
    public void onClick(View view) {
        // The option button also sends clicks here, but only avatar clicks are handled. They are
        // ignored in selection mode and open a profile only for a contact with a non-empty URI.
        if (view.getId() == R.id.contact_avatar) {
            Voicemail voicemail = (Voicemail) view.getTag();
            if (!this.adapter.isInSelectionMode()) {
                Contact contact = this.vvmContactService.getContact(voicemail);
                if (contact != null && !TextUtils.isEmpty(contact.getUri())) {
                    ContactUtils.openProfile(this.getActivity(), contact);
                }
            }
        }

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The superclass call notifies the parent first. The menu items are then handed to the
        // selection helper, and returning true lets the mode start.
        super.onCreateActionMode(mode, menu);
        this.getActivity().getMenuInflater().inflate(R.menu.vvm_actionmode_list, menu);
        MenuItem delete = menu.findItem(R.id.vm_actionmode_list_delete);
        MenuItem mark = menu.findItem(R.id.vm_actionmode_list_mark);
        MenuItem unmark = menu.findItem(R.id.vm_actionmode_list_unmark);
        this.adapter.getSelectionHelper().addMenuItem(delete);
        this.adapter.getSelectionHelper().addMenuItem(mark);
        this.adapter.getSelectionHelper().addMenuItem(unmark);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Applies the same mark and unmark visibility rule as onSelectionCountChanged.
        MenuItem mark = menu.findItem(R.id.vm_actionmode_list_mark);
        MenuItem unmark = menu.findItem(R.id.vm_actionmode_list_unmark);
        mark.setVisible(!this.isReadOnly() && this.hasUnread());
        unmark.setVisible(!this.isReadOnly() && !this.hasUnread());
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onViewCreated.
        outState.putBoolean("voicemail.need.play", this.voicemailController.isPlaying());
    }

    @Override
    public void onStart() {
        super.onStart();
        this.adapter.notifyDataSetChanged();
        // Attachment events are received only between onStart and onStop.
        this.vvmFileService.addListener(this);
        if (this.needPlay) {
            // needPlay is cleared right away so that later starts do not restart playback.
            this.voicemailController.start();
            this.needPlay = false;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback keeps running when a row was tapped or the screen was dimmed by proximity, for
        // example while listening with the phone at the ear; every other stop pauses it.
        if (!this.itemClicked && !ProximityDimManager.getInstance(this.getActivity()).getDimmed()) {
            this.voicemailController.pause();
        }

        this.itemClicked = false;
        this.vvmFileService.removeListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.emptyTextView.setCompoundDrawablesWithIntrinsicBounds(0, VMFilterAdapter.VMFilterItem.INBOX.getEmptyDrawableId(), 0, 0);
        this.emptyTextView.setText(VMFilterAdapter.VMFilterItem.INBOX.getEmptyStringId());
        this.optionButton.setOnClickListener(this);
        // String resource passed to deleteAt when deleting the selected items.
        this.deleteMessageRes = R.string.vvm_vm_deleting;
        // There is no saved state on the first creation, so needPlay stays false.
        if (savedInstanceState != null) {
            this.needPlay = savedInstanceState.getBoolean("voicemail.need.play", false);
        }

    }
}
