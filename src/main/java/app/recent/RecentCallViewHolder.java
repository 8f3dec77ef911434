/*
 * One row of the recent-calls list: bind stores the call log entry as the tag of the avatar and
 * the call button, and onClick reads it back from whichever view was tapped. Every tap first
 * reloads the recents list and cancels notification 1001, then either places a call or opens the
 * caller's profile. The check box and labels are public fields; bind sets only the tags and the
 * call button's spoken description.
 */
package app.recent;

import app.callhistory.CallHistoryFilter.CallLogEntry;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallProtocolType;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.system.widgets.AvatarLayout;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.contact.ContactUtils;

import app.notification.NotificationHelper;
import app.selection.CheckBoxViewHolder;
import app.startup.ToastHelper;

public class RecentCallViewHolder extends CheckBoxViewHolder implements View.OnClickListener {
  public CheckBox checkBox;
  public AvatarLayout avatar;
  public TextView callerNameLabel;
  public ImageView callTypeIcon;
  public TextView phoneTypeLabel;
  public TextView callCountLabel;
  public TextView timestampLabel;
  public ImageView callButton;

  public RecentCallViewHolder(View view) {
    super(view);
    checkBox = view.findViewById(R.id.check_box);
    avatar = view.findViewById(R.id.recent_all_item_photo);
    callerNameLabel = view.findViewById(R.id.recent_all_item_caller_name);
    callTypeIcon = view.findViewById(R.id.recent_all_item_call_type);
    phoneTypeLabel = view.findViewById(R.id.recent_all_item_phone_type);
    callCountLabel = view.findViewById(R.id.recent_all_item_call_count);
    timestampLabel = view.findViewById(R.id.recent_all_item_timestamp);
    callButton = view.findViewById(R.id.recent_all_item_call);

    // Both clickable views share this listener, and onClick tells them apart by view id.
    avatar.setOnClickListener(this);
    callButton.setOnClickListener(this);
  }

  private void sendCallLogRefresh(View view) {
    JcfServiceManager.getInstance().getHistoryServiceManager().getRecentsManager().requestAndReload();
    NotificationHelper.cancelNotification(1001);
  }

  public void bind(CallLogEntry entry) {
    // The tags must be set before any click, since onClick casts the tag to CallLogEntry without
    // checking it.
    avatar.setTag(entry);
    callButton.setTag(entry);

    final String callWith = callButton.getContext().getString(R.string.call_minimized_call_with);
    // Spoken label: the call-with string, a space, then the entry's display name.
    callButton.setContentDescription(callWith + " " + entry.getDisplayName());
  }

  @Override
  public void onClick(View view) {

    CallLogEntry entry = (CallLogEntry) view.getTag();
    Logger.log(Logger.LoggerModule.RECENT, this, "CallEvent Click",
        "contact uri = %s, dialed number = %s", entry.getContactUri(), entry.dialedNumber);
    // This runs before the switch, so a tap on either view triggers the reload, even when the tap
    // then does nothing else.
    sendCallLogRefresh(view);

    switch (view.getId()) {
      case R.id.recent_all_item_call:
        // Peer-to-peer entries are called through the contact found by their URI; if no contact
        // exists, the tap does nothing more.
        if (entry.protocolType == CommunicationHistoryCallProtocolType.HISTORY_CALLPROTOCOL_TYPE_P2P) {
          Contact contact = SFHelper.getContactService().FindExistingContactByUri(
              entry.getContactUri());
          if (contact != null) {
            CallLauncher.callContact(contact);
          }
        }
        else if (!TextUtils.isEmpty(entry.dialedNumber)) {
          CallLauncher.callNumber(view.getContext(), entry.dialedNumber);
        }
        else {
          ToastHelper.makeToastFromResource(view.getContext(), R.string.contact_list_no_phone_hint,
              Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.recent_all_item_photo:
        // TextUtils.isEmpty also catches null, so an avatar tap without a URI only performs the
        // refresh above.
        if (!TextUtils.isEmpty(entry.getContactUri())) {
          ContactUtils.openProfileByUri(view.getContext(), entry.getContactUri());
        }
        break;
      default:
        break;
    }
  }
}
