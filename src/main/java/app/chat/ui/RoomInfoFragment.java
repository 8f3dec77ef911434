/*
 * Drives a persistent chat room's info screen: a room header row, the participant sections, and
 * controls to mute, edit, add participants or remove the room. onCreate looks up the conversation
 * from the "KEY_PCHAT_CONVERSATION_ID" argument. onViewCreated builds the adapter and selection
 * callback and registers this fragment as subject/title, mute, participants and room-info refresh
 * listener, and onDestroyView undoes all of that. Taps from the rows arrive at onClick and are
 * routed by view id. Listener callbacks either rebind row 0 or rebuild the adapter through
 * refresh. While a selection action mode runs, the adapter is switched to its hidden-participants
 * layout.
 */
package app.chat.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.DialogActivity;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.contact.PresenceWatcher;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipantVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.MuteConversationError;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomAffiliation;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.im.InstantMessageManager;
import com.cisco.jabber.setting.SettingId;
import com.cisco.jabber.setting.SettingsActivity;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;

import app.chatroom.ChatRoomViewModel;
import app.chatroom.PersistentChatManager;
import app.presence2.ContactPresenceListener;
import app.startup.BaseFragment;
import app.startup.DialogUtils;
import app.notification.NotificationHelper;
import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;
import ui.SkipDisabledDividerItemDecoration;
import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;
import app.compat.ViewUtils;

public class RoomInfoFragment extends BaseFragment implements View.OnClickListener,
    ChatRoomViewModel.RefreshListener, IMConversation.SubjectTitleListener,
    IMConversation.MuteListener, ContactSelectionCallback.SelectionListener,
        ContactPhotoListener,ContactPresenceListener, IMConversation.ParticipantsListener {
  /**
   * Set once in onCreate; the click, lifecycle and dialog paths check it for null before using it.
   */
  private IMConversation chatRoomService;
  RecyclerView participantList;
  private RoomParticipantAdapter participantAdapter;
  /**
   * Created in onViewCreated and handed to the adapter so contact rows can show their checked
   * state; onStart and onStop attach and detach this fragment as its listener.
   */
  private ContactSelectionCallback selectionManager;
  private ContactPhotoManager contactDelegate;
  /**
   * Given the participant list in onViewCreated; watching is rescheduled in onStart and stopped in
   * onStop, so presence updates arrive only while the fragment is started.
   */
  private PresenceWatcher presenceObserver = new PresenceWatcher("RoomInfoFragment", true, this);

  /**
   * Only RoomNotFound has a message. Any other error yields an empty string, which showMuteError
   * takes as a signal to show nothing.
   */
  private String getMuteErrorMessage(MuteConversationError muteConversationError) {
    String str = "";
    if (muteConversationError == MuteConversationError.RoomNotFound) {
      str = getString(R.string.pchat_mute_room_not_found_msg);
    }
    return str;
  }

  /**
   * Only the owner affiliation counts here. The adapter's admin check also accepts admins, so an
   * admin sees admin controls but still only leaves the room rather than deleting it.
   */
  private boolean isOwner() {
    if (this.chatRoomService == null) {
      return false;
    }
    return this.chatRoomService.getRoomInfo().getAffiliation() ==
        PersistentChatRoomAffiliation.AffiliationOwner;
  }
  /**
   * Ignores taps whose holder position is -1 (no position) or lies past the current item count, so
   * a stale position from a rebuilt list is never used.
   */
  private void onItemClicked(View view) {
    int adapterPositionForView;
    ContactViewHolder childViewHolder = (ContactViewHolder) this.participantList.getChildViewHolder(view);
    if (childViewHolder == null || (adapterPositionForView =
            childViewHolder.getAdapterPosition()) == -1 ||
            adapterPositionForView >= this.participantAdapter.getItemCount()) {
      return;
    }
    // Outside selection mode a tap opens the contact's profile. Rows without a contact do nothing.
    if (!this.selectionManager.isActive()) {
      Contact contact = childViewHolder.getContact();
      if (contact != null) {
        ContactUtils.openProfile(getActivity(), contact);
        return;
      }
      return;
    }
    // Inside selection mode the row's selection is toggled and only that row is rebound, so its
    // checked state redraws.
    this.selectionManager.toggleSelection(adapterPositionForView);
    this.participantAdapter.notifyItemChanged(adapterPositionForView);
  }

  private void onRemoveRoomClicked() {
    IMConversation conversation = this.chatRoomService;
    if (conversation == null || ChatUtils.isActivityUnavailable(
            getActivity())) {
      return;
    }
    // Owners delete the room, other members only leave it
    if (isOwner()) {
      confirmDeleteRoom(this.chatRoomService.getUri());
    } else {
      confirmLeaveRoom(this.chatRoomService.getUri());
    }
  }

  /**
   * Asks for confirmation, then destroys the room and finishes the host activity. The activity is
   * checked again at click time because the dialog can outlive it.
   */
  private void confirmDeleteRoom(final String roomId) {
    DialogUtils.showDismissableMessage(getActivity(),
            getString(R.string.delete_room_text),
            getString(R.string.pchat_delete_room_dialog_msg),
        R.string.general_delete_std, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            if (!ChatUtils.isActivityUnavailable(getActivity())) {
              PersistentChatManager.getInstance().destroyRoom(roomId);
              getActivity().finish();
            }
          }
        });
  }

  /**
   * Same flow as confirmDeleteRoom, but it removes the room's bookmark instead of destroying the
   * room.
   */
  private void confirmLeaveRoom(final String roomId) {
    DialogUtils.showDismissableMessage(getActivity(),
            getString(R.string.leave_room_text),
            getString(R.string.pchat_remove_myroom_dialog_msg),
        R.string.group_remove_dialog_remove_btn, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            if (!ChatUtils.isActivityUnavailable(getActivity())) {
              PersistentChatManager.getInstance().removeBookmark(roomId);
              getActivity().finish();
            }
          }
        });
  }

  /**
   * Shown when unmuting is blocked by the global mute setting. The button opens notification
   * settings, but only if the fragment is still added. Touching outside does not cancel it.
   */
  private void showUnmuteAlert() {
    DialogUtils.showDismissableMessage(
            getActivity(),
            getString(R.string.pchat_unmute_alert_title),
            getString(R.string.pchat_global_mute_warning_msg),
            R.string.ignore_battery_optimization_change_setting,
            new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        if (RoomInfoFragment.this.isAdded()) {
          SettingsActivity.start(getActivity(), SettingId.notification_settings);
        }
      }
    }).setCanceledOnTouchOutside(false);
  }

  /**
   * Shows nothing for errors that have no message. When the app is active it uses an in-app
   * dialog; otherwise it posts a notification. Both receive the caller's string resource i.
   */
  private void showMuteError(MuteConversationError muteConversationError, int i) {
    String muteErrorMessage = getMuteErrorMessage(muteConversationError);
    if (TextUtils.isEmpty(muteErrorMessage)) {
      return;
    }
    if (JabberUtils.isJabberActive()) {
      DialogActivity.showDialog(getActivity(), i, muteErrorMessage, R.string.ok, true);
    } else {
      NotificationHelper.showAlternateDialogNotification(getContext(), i, muteErrorMessage);
    }
  }

  /**
   * Row 0 is the room header item only when participants are shown. In hidden mode the list starts
   * with member rows, so notifying row 0 would rebind the wrong row.
   */
  @Override
  public void onSubjectChanged() {
    RoomParticipantAdapter roomParticipantAdapter = this.participantAdapter;
    if (roomParticipantAdapter != null && !roomParticipantAdapter.isParticipantsHidden()) {
      this.participantAdapter.notifyItemChanged(0);
    }
  }

  @Override
  public void onMuteFailed(MuteConversationError muteConversationError) {
    showMuteError(muteConversationError, R.string.mute_room_text);
  }

  @Override
  public void onTitleChanged() {
    RoomParticipantAdapter roomParticipantAdapter = this.participantAdapter;
    if (roomParticipantAdapter != null && !roomParticipantAdapter.isParticipantsHidden()) {
      this.participantAdapter.notifyItemChanged(0);
    }
  }

  /**
   * Called through the room info refresh listener; rebuilds every item from the current room info.
   */
  @Override
  public void refresh() {
    this.participantAdapter.refresh();
  }

  @Override
  public void onMutedChanged() {
    RoomParticipantAdapter roomParticipantAdapter =
        this.participantAdapter;
    if (roomParticipantAdapter != null &&
        !roomParticipantAdapter.isParticipantsHidden()) {
      this.participantAdapter.notifyItemChanged(0);
    }
  }

  /**
   * Passes the changed contact's URI to AdapterPayloadDispatcher, which updates only the affected
   * rows instead of rebuilding the list.
   */
  @Override
  public void onContactPresenceChanged(Contact contact) {
    if (contact == null) {
      return;
    }
    AdapterPayloadDispatcher.notifyPresence(this.participantList, this.participantAdapter,
            contact.getUri());
  }

  @Override
  public void onPhotoRetrieved(String uri, String photoId) {
    AdapterPayloadDispatcher.notifyPhoto(this.participantList, this.participantAdapter, uri, photoId);
  }

  /**
   * Rebuilds the list with only the member section and no header rows, so during selection only
   * members are listed.
   */
  @Override
  public void onActionModeStarted() {
    this.participantAdapter.setParticipantsHidden(true);
    this.participantAdapter.refresh();
  }

  /**
   * Restores the header and every section once selection ends.
   */
  @Override
  public void onActionModeEnded() {
    this.participantAdapter.setParticipantsHidden(false);
    this.participantAdapter.refresh();
  }

  /**
   * Handles only the delete action. It kicks every selected contact, then requests fresh room info
   * so the sections update through refresh. For any other item it returns false, which leaves it
   * unhandled.
   */
  @Override
  public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
    if (this.chatRoomService != null && menuItem.getItemId() == R.id.pchat_custom_delete) {
      this.chatRoomService.getConversationInstance().KickParticipants(ChatUtils.toContactVector(
              this.selectionManager.getSelectedContacts()));
      this.chatRoomService.requestRoomInfo();
      return true;
    }
    return false;
  }

  @Override
  public void onClick(View view) {
    // The adapter receives this fragment as its click listener, so header controls and contact
    // rows all arrive here and are told apart by view id.
    switch (view.getId()) {
      case R.id.mute_pchat_room_container:
        if (this.chatRoomService != null && !ChatUtils.isActivityUnavailable(getActivity())) {
          InstantMessageManager messageManager =
              JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager();
          // If the room is already muted, it unmutes when either global unmute or unmute
          // permission holds; otherwise it shows the alert. If the room is not muted, it mutes.
          // Failures come back through onMuteFailed and onUnMuteFailed.
          if (this.chatRoomService.getConversationInstance().getMuted()) {
            if (!messageManager.isPChatGlobalUnmuted() && !messageManager.isUnmuteAllowed()) {
              showUnmuteAlert();
              return;
            } else {
              this.chatRoomService.getConversationInstance().Unmute();
              return;
            }
          }
          this.chatRoomService.getConversationInstance().Mute();
          return;
        }
        return;
      case R.id.edit_participants:
        if (this.chatRoomService != null && !ChatUtils.isActivityUnavailable(getActivity())) {
          this.selectionManager.startActionMode();
          return;
        }
        return;
      case R.id.remove_pchat_room_container:
        onRemoveRoomClicked();
        return;
      case R.id.add_participants:
        if (this.chatRoomService != null && !ChatUtils.isActivityUnavailable(getActivity())) {
          ChatUtils.startAddParticipants(getActivity(), this.chatRoomService.getUri());
          return;
        }
        return;
      case R.id.contact_list_item_container:
        onItemClicked(view);
        return;
      default:
        return;
    }
  }

  /**
   * Gets the existing active conversation for the argument id, or creates one. The photo manager
   * is fetched here so onStart can register with it.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    this.chatRoomService =
        JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().getOrCreateActiveConversation(
            getArguments().getString("KEY_PCHAT_CONVERSATION_ID"));
    this.contactDelegate = JcfServiceManager.getInstance().getContactManager().getContactPhotoManager();
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    return layoutInflater.inflate(R.layout.pchat_room_info, viewGroup, false);
  }

  /**
   * Unregisters each listener added in onViewCreated and releases room info. The conversation
   * field itself is kept for a later view.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    IMConversation conversation = this.chatRoomService;
    if (conversation != null) {
      conversation.removeSubjectTitleListener(this);
      this.chatRoomService.removeMuteListener(this);
      this.chatRoomService.clearParticipantsListener();
      this.chatRoomService.getRoomInfo().clearRefreshListener();
      this.chatRoomService.releaseRoomInfo();
    }
  }

  /**
   * Requests room info on every resume; the answer arrives through the refresh listener and
   * rebuilds the list.
   */
  @Override
  public void onResume() {
    super.onResume();
    IMConversation conversation = this.chatRoomService;
    if (conversation != null) {
      conversation.requestRoomInfo();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    this.selectionManager.setListener(this);
    this.contactDelegate.addPhotoListener(this);
    this.presenceObserver.scheduleWatchRefresh();
  }

  @Override
  public void onStop() {
    super.onStop();
    this.selectionManager.clearListener();
    this.contactDelegate.removePhotoListener(this);
    this.presenceObserver.stopWatchAll();
  }

  /**
   * The adapter is created first because the selection callback and presence watcher need the list
   * it fills. Listeners are registered only when a conversation exists, because the adapter alone
   * handles the null case.
   */
  @Override
  public void onViewCreated(View view, Bundle bundle) {
    super.onViewCreated(view, bundle);
    participantList = (RecyclerView) ViewUtils.findView(view, R.id.pchat_room_participant_list);
    this.participantAdapter = new RoomParticipantAdapter(this.chatRoomService,
            this);
    this.participantList.setAdapter(this.participantAdapter);
    this.participantList.addItemDecoration(
            new SkipDisabledDividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
    this.selectionManager = new ContactSelectionCallback(this.participantList);
    this.participantAdapter.setSelectionHelper(this.selectionManager);
    this.presenceObserver.setRecyclerView(this.participantList);
    IMConversation conversation = this.chatRoomService;
    if (conversation != null) {
      conversation.addSubjectTitleListener(this);
      this.chatRoomService.addMuteListener(this);
      this.chatRoomService.setParticipantsListener(this);
      this.chatRoomService.getRoomInfo().setRefreshListener(this);
    }
  }

  @Override
  public void onUnMuteFailed(MuteConversationError muteConversationError) {
    showMuteError(muteConversationError, R.string.unmute_room_text);
  }

  /**
   * Only open rooms rebuild here, because their member section is read from the live participant
   * list; other room types take members from room info, which arrives through refresh.
   */
  @Override
  public void onParticipantsChanged(InstantMessageParticipantVector addedParticipants,
                                    InstantMessageParticipantVector removedParticipants) {
    if (this.chatRoomService.getRoomAccessType() == ChatRoomAccessType.OpenRoom) {
      this.participantAdapter.refresh();
    }
  }
}
