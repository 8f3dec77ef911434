/*
 * Backs the trash list of voicemails: rows come from the player's secondary voicemail list and are
 * shown without play controls, so the only actions are restoring a selection and emptying the
 * trash. Restore runs from the action mode's menu item and clears each selected voicemail's
 * deleted flag after handing the batch to the player. The option button asks for confirmation and
 * then has the player purge the deleted items.
 */
package com.cisco.jabber.vvm;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail;
import com.cisco.jabber.utils.Logger;

import app.startup.DialogUtils;

import java.util.List;

public class TrashFragment extends BaseVmFragment implements View.OnClickListener {

    /**
     * Passes the whole selection to the player's pending-restored list first, then clears each
     * item's deleted flag in turn, with a 100 ms pause before each; an interrupted pause is only
     * logged and that item's flag is still cleared.
     */
    private void restoreSelectedItems() {
        Logger.info(Logger.LoggerModule.VVM, this, "restoreSelectedItems", "TO restore %d",
                adapter.getItemCount());
        deleteAt(R.string.vvm_vm_restoring);
        startPlayback();
        List<Voicemail> list = adapter.getSelectedItems();
        vvmPlayer.setPendingRestored(list);
        for (int i = 0; i < list.size(); i++) {
            final Voicemail voicemail = list.get(i);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Logger.error(Logger.LoggerModule.VVM, this, "resume voicemail", " %s one", i + "st");
            }
            voicemail.setDeleted(false);
        }
    }

    private void showPurgeDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs only when the user confirms; dismissing the dialog purges nothing.
                vvmPlayer.purgeDeleted();
            }
        };
        DialogUtils.showOkDialog(getActivity(), getString(R.string.vvm_dialog_title_purge), getString(R.string.vvm_dialog_message_purge), listener);
    }

    @Override
    public List<Voicemail> getVoicemails() {
        return vvmPlayer.getSecondaryVoicemails();
    }

    @Override
    public void bindVoicemailRow(VoicemailViewHolder holder, Voicemail vm) {
        super.bindVoicemailRow(holder, vm);
        // Trash rows hide both the play action and the inline playback controls.
        holder.actionFlipper.setVisibility(View.GONE);
        holder.playbackContainer.setVisibility(View.GONE);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.vm_actionmode_trashlist_restore) {
            Logger.action(Logger.LoggerModule.VVM, "TrashFragment", "onActionItemClicked#actionModeRestore",
                    "[Jabber].[UI_ACTION].[CLICK]");

            restoreSelectedItems();
        }
        // Every action item ends the action mode, but only restore does any work; returning true
        // marks the click as handled.
        mode.finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.option_button) {
            Logger.action(Logger.LoggerModule.VVM, "TrashFragment", "onClick#optionButton",
                    "[Jabber].[UI_ACTION].[CLICK]");
            showPurgeDialog();
            // The selection is cleared right after the dialog is shown, before the user answers
            // it.
            adapter.clearSelectedList();
        }
    }


    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);
        getActivity().getMenuInflater().inflate(R.menu.vvm_actionmode_trashlist, menu);
        MenuItem restoreItem = menu.findItem(R.id.vm_actionmode_trashlist_restore);
        adapter.getSelectionHelper().addMenuItem(restoreItem);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework that the menu needs no refresh.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        optionButton.setText(R.string.vvm_empty_trash);
        // Checked once here: an empty trash hides the button but keeps its layout space.
        optionButton.setVisibility(getVoicemails().size() == 0 ? View.INVISIBLE : View.VISIBLE);
        optionButton.setOnClickListener(this);
        deleteMessageRes = R.string.vvm_vm_restoring;
    }
}
