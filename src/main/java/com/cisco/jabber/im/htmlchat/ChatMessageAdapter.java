/*
 * Shows chat messages in a RecyclerView, giving each supported invitation message type its own
 * view holder and layout. setMessages swaps in a new list and rebinds everything. getItemViewType
 * encodes each message's type as its enum ordinal, and onCreateViewHolder turns that ordinal back
 * into the type to pick the holder. Item ids are just positions.
 */
package com.cisco.jabber.im.htmlchat;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.messagelist.BaseMessageViewHolder;
import com.cisco.jabber.im.chat.messagelist.ConferenceInviteViewHolder;
import com.cisco.jabber.im.chat.messagelist.GroupInviteViewHolder;
import com.cisco.jabber.im.chat.messagelist.MeetingInviteViewHolder;
import com.cisco.jabber.service.im.data.IChatMsg;

import java.util.List;

public class ChatMessageAdapter extends RecyclerView.Adapter<BaseMessageViewHolder> {
  /**
   * Null until setMessages is first called; getMessageCount treats null as zero items.
   */
  private List<IChatMsg> messages;

  private IChatMsg.MessageTypes getMessageType(int position) {
    return getMessage(position).getType();
  }

  @Override
  public int getItemCount() {
    return getMessageCount();
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public int getItemViewType(int i) {
    return getMessageType(i).ordinal();
  }

  public int getMessageCount() {
    return messages == null ? 0 : messages.size();
  }

  public IChatMsg getMessage(int position) {
    return messages.get(position);
  }

  @Override
  public void onBindViewHolder(BaseMessageViewHolder baseHolder, int position) {
    baseHolder.bind(getMessage(position));
  }

  @Override
  public BaseMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    BaseMessageViewHolder viewHolder;
    // The view type is the ordinal produced by getItemViewType, so both sides read the same enum.
    // Only the three invitation types below get a holder, and any other type throws.
    IChatMsg.MessageTypes messageType = IChatMsg.MessageTypes.values()[viewType];
    switch (messageType) {
      case GROUP_INVITE_MESSAGE:
        viewHolder = new GroupInviteViewHolder(parent, R.layout.imp_chat_invite_msg);
        break;
      case LOCAL_CONFERENCE_INVITE_MESSAGE:
        viewHolder = new ConferenceInviteViewHolder(parent, R.layout.imp_conference_invite_msg);
        break;
      case IMCOMMAND_MEETING_INVITE_MESSAGE:
        viewHolder = new MeetingInviteViewHolder(parent, R.layout.imp_chat_invite_msg);
        break;
      default:
        throw new RuntimeException("unknown type");
    }

    return viewHolder;
  }

  public void setMessages(List<IChatMsg> messages) {
    // Stores the caller's list reference as is, so later changes to that list show up only after
    // another notify call.
    this.messages = messages;
    notifyDataSetChanged();
  }
}
