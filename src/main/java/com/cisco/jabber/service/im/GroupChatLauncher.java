/*
 * Drives the user-facing side of starting or extending a group chat from an activity, holding the
 * activity and the progress dialog only through weak references. A caller is expected to call
 * showCreatingDialog first, which stores the loading dialog, and then one outcome method:
 * openChat, notifyStartFailed, showStartNotificationFailure or showParticipantLimitError. Each
 * outcome method acts only while the activity is alive, closes the stored dialog (or the password
 * dialog fragment) through dismissDialogs, and shows its result. It then clears both references,
 * so any later outcome call does nothing. The extras carry the chat type and the auto-finish flag,
 * and are passed on when the chat opens.
 */
package com.cisco.jabber.service.im;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.ChatUtils;

import app.startup.DialogUtils;
import app.chat.ui.PChatPasswordDialog;

import java.lang.ref.WeakReference;
import java.util.List;

public class GroupChatLauncher {
    /**
     * Weak so the launcher never keeps a finished activity in memory; set to null by
     * clearReferences, after which isActivityAlive returns false.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Set only by showCreatingDialog; while it holds no dialog, dismissDialogs falls back to the
     * password dialog fragment.
     */
    private WeakReference<Dialog> dialogRef;
    private List<Contact> contacts;
    /**
     * Null or empty means no existing conversation: hasConversationId is false and the participant
     * count is just the contact list size.
     */
    private String conversationId = null;
    private Bundle extras;

    public GroupChatLauncher(@NonNull final Activity activity, final List<Contact> contacts, final Bundle extras) {
        this(activity, contacts, null, extras);
    }

    public GroupChatLauncher(@NonNull final Activity activity, final List<Contact> contacts, final String conversationId, final Bundle extras) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.contacts = contacts;
        this.conversationId = conversationId;
        this.extras = extras;
    }

    /**
     * Dismiss open dialogs in start chat flow: the progress dialog, or else the
     * PChat password dialog.
     */
    private void dismissDialogs() {
        // The progress dialog takes precedence, and the password fragment is looked up only when
        // no live progress dialog is held. Dismissing is skipped when the activity is already
        // destroyed, a state isActivityAlive does not check.
        if (dialogRef != null && dialogRef.get() != null) {
            if (!activityRef.get().isDestroyed()) {
                dialogRef.get().dismiss();
            }
        } else if (activityRef != null && activityRef.get() != null) {
            // Found by the tag it was shown under; the cast requires the activity to be a
            // FragmentActivity.
            DialogFragment passwordDialog = (PChatPasswordDialog) ((FragmentActivity) activityRef.get()).getSupportFragmentManager().findFragmentByTag(
                    "JoinPChatPasswordFragment");
            if (passwordDialog != null) {
                passwordDialog.dismiss();
            }
        }
    }

    private long getParticipantCount() {
        long count;
        if (hasConversationId()) {
            final IMConversation conversation = JcfServiceManager.getInstance().getImServiceManager().getConversation(conversationId);
            if (conversation != null && conversation.getConversationInstance() != null && conversation.getConversationInstance().getAllParticipants() != null) {
                // Existing participants minus one, plus the contacts being added; for example 4
                // participants and 3 contacts give 4 - 1 + 3 = 6.
                count = conversation.getConversationInstance().getAllParticipants().size() - 1L + contacts.size();
            } else {
                // Zero when the conversation, its instance or its participant list is unavailable.
                count = 0;
            }
        } else {
            count = contacts.size();
        }
        return count;
    }

    private boolean isActivityAlive() {
        if (activityRef != null) {
            Activity activity = activityRef.get();
            // A finishing activity counts as dead, so no dialog is shown on it.
            return activity != null && !activity.isFinishing();
        }
        return false;
    }

    /**
     * Group chat action failed.
     */
    void notifyStartFailed() {
        if (isActivityAlive()) {
            dismissDialogs();
            DialogUtils.showMessage(activityRef.get(), activityRef.get().getString(R.string.cannot_start_group_chat_title),
                    activityRef.get().getString(R.string.cannot_start_group_chat_no_invite));
        }

        // References are cleared even when the activity was already gone, which ends the flow.
        clearReferences();
    }

    /**
     * Clear references.
     */
    public void clearReferences() {
        activityRef = null;
        dialogRef = null;
    }

    /**
     * Whether a conversation id was given.
     */
    public boolean hasConversationId() {
        return !TextUtils.isEmpty(conversationId);
    }

    /**
     * Show start chat failed dialog.
     */
    void showStartNotificationFailure() {
        if (isActivityAlive()) {
            dismissDialogs();
            int title;
            // The persistent-group title is used only when the CHAT_TYPE extra equals the
            // PERSISTENT_GROUP_CHAT name; missing extras or any other type get the generic title.
            if (extras != null && TextUtils.equals(extras.getString("CHAT_TYPE"), IMConversationType.PERSISTENT_GROUP_CHAT.toString())) {
                title = R.string.start_pchat_notification_failure_title;
            } else {
                title = R.string.start_chat_notification_failure_title;
            }

            DialogUtils.showMessage(activityRef.get(), activityRef.get().getString(title),
                                    activityRef.get().getString(R.string.start_chat_notification_failure_jcf));
        }

        clearReferences();
    }

    void openChat(final String conversationId) {
        if (isActivityAlive()) {
            dismissDialogs();

            // Uses the parameter, which shadows the field, so the opened chat can differ from the
            // conversation given to the constructor.
            ChatUtils.startChatByUri(activityRef.get(), conversationId, extras);
            Activity activity = activityRef.get();
            // The launching activity is closed unless it is a HomeActivity2 or a ChatActivity.
            if (activity != null && !(activity instanceof HomeActivity2) && !(activity instanceof ChatActivity)) {
                activity.finish();
            }
        }

        clearReferences();
    }

    /**
     * Close current activity if the extras ask for it.
     */
    void finishIfAutoFinish() {
        // Returns without clearing references when the activity is gone or no conversation id was
        // given, so for a new conversation a later outcome call still finds them.
        if (!isActivityAlive() || !hasConversationId()) {
            return;
        }

        // getBoolean yields false when the key is absent, so the activity finishes only on an
        // explicit true.
        if (extras != null && extras.getBoolean("group_chat_auto_finish")) {
            activityRef.get().finish();
        }

        clearReferences();
    }

    /**
     * Show error dialog to notify user
     *
     * @param participantCountLimit the participant limit
     */
    void showParticipantLimitError(final long participantCountLimit) {
        if (isActivityAlive()) {
            dismissDialogs();
            DialogUtils.showMessage(activityRef.get(), activityRef.get().getString(R.string.cannot_start_group_chat_title),
                    activityRef.get().getString(R.string.cannot_start_group_chat_content,
                            participantCountLimit, getParticipantCount()));
        }

        clearReferences();
    }

    /**
     * Display progress dialog while creating group chat.
     */
    void showCreatingDialog() {
        if (isActivityAlive()) {
            // References are kept here because an outcome method is expected to dismiss this
            // dialog later.
            Dialog dialog = DialogUtils.showLoadingDialog(activityRef.get(), R.string.start_chat_creating_group_chat);
            this.dialogRef = new WeakReference<>(dialog);
        }
    }
}
