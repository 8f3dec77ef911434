/*
 * Confirms a persistent chat room invitation, identified by the "uri" argument and naming the room
 * in its message. Open looks the invite up in PersistentChatManager, marks the room active,
 * accepts the invite through the IM manager with a GroupChatLauncher, and removes the invite.
 * Dismiss rejects and removes it instead. When the view is destroyed other than during a
 * configuration change, any invite still pending is rejected. Each path looks the invite up by uri
 * again and skips the work if it is already gone, so after Open or Dismiss the destroy-time check
 * finds nothing.
 */
package app.chat.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.chatroom.PersistentChatManager;
import app.startup.DialogUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.impresenceservicesmodule.GroupChatInvite;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.GroupChatLauncher;

/**
 * Shows a confirm dialog for a persistent chat room invitation.
 */
public class InviteDialogFragment extends DialogFragment {
    private String uri;
    private String roomName;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both uri and roomName stay null.
        if (getArguments() != null) {
            this.uri = getArguments().getString("uri");
            this.roomName = getArguments().getString("roomName");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Dialog dialog = DialogUtils.showConfirmDialog(
                getContext(),
                getString(R.string.pchat_room_invite_title),
                getString(R.string.pchat_room_invite_msg, roomName),
                R.string.button_open,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The invite is looked up when the button is clicked rather than cached,
                        // so an invite already removed makes Open do nothing.
                        GroupChatInvite invite = PersistentChatManager.getInstance().findInvite(uri);

                        if (invite != null) {
                            // Launch the room if the pending invite is valid, and accept invitiation.
                            Bundle params = new Bundle();
                            params.putInt("KEY_I_MENU", 11);
                            // These params go to the GroupChatLauncher and mark the conversation
                            // as a persistent group chat.
                            params.putString("CHAT_TYPE", IMConversationType.PERSISTENT_GROUP_CHAT.toString());
                            // The active uri is set before accepting. PChatAlertHelper compares
                            // against it to decide whether a destroyed room is the one currently
                            // open.
                            PersistentChatManager.getInstance().setActiveUri(uri);
                            JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().acceptGroupChatInvite(
                                    new GroupChatLauncher(getActivity(), null, params), invite);
                            // when accepting, remove the invite from the list
                            PersistentChatManager.getInstance().removeInvite(invite);
                        }
                    }
                },
                R.string.button_dismiss,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // reject the pending invite
                        GroupChatInvite invite = PersistentChatManager.getInstance().findInvite(uri);
                        if (invite != null) {
                            invite.Reject();
                            // remove the rejected invite from the list
                            PersistentChatManager.getInstance().removeInvite(invite);
                        }
                        dialog.dismiss();
                    }
                }
        );

        // Touching outside the dialog does not dismiss it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * reject the pending invite when exit the activity
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Skipped during configuration changes such as rotation, so recreating the fragment does
        // not reject the invite. Also skipped when the fragment has no activity.
        if (getActivity() != null && !getActivity().isChangingConfigurations()) {
            GroupChatInvite invite = PersistentChatManager.getInstance().findInvite(uri);
            if (invite != null) {
                invite.Reject();
                PersistentChatManager.getInstance().removeInvite(invite);
            }
        }
    }
}
