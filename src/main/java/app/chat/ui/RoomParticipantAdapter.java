/*
 * Builds the row list for the room info screen from the conversation's room info: a room header
 * item, then admin, moderator and member sections, each led by a group header carrying its count.
 * The constructor and refresh rebuild the whole list and signal one full change. getItemViewType,
 * onCreateViewHolder and onBindViewHolder map each item type to a layout and view holder. When
 * participantsHidden is set, only the member rows are built. An observer added on attach announces
 * the item count for accessibility after each full change.
 */
package app.chat.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipantVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomAffiliation;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.widget.update.ContactFinder;

import app.chatroom.ChatRoomViewModel;
import app.compat.AccessibilityUtils;
import chips.ui.TextViewHolder;
import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RoomParticipantAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements ContactFinder {
  /**
   * Cached by buildItems and passed to group header bindings.
   */
  private ChatRoomAccessType accessType;
  private IMConversation chatRoomService;
  private RecyclerView.AdapterDataObserver dataObserver;
  /**
   * True for admin or owner affiliation; recomputed on every rebuild.
   */
  private boolean isAdmin;
  /**
   * Replaced as a whole by buildItems; adapter positions index into this list.
   */
  private List<TypedItem> items;
  /**
   * Section order for buildItems, filled by initSectionTypes before the first build.
   */
  private int[] sectionTypes = new int[3];
  private ContactSelectionCallback selectionHelper;
  private boolean participantsHidden = false;
  /**
   * One listener shared by the header, group header and contact rows.
   */
  private View.OnClickListener clickListener;

  /**
   * Placeholder row for an empty member section. Its type 31 maps to the empty-contact layout and
   * a TextViewHolder.
   */
  public class NoParticipantsItem implements TypedItem {
    private final String text = loadText();

    NoParticipantsItem() {
    }

    @Override
    public int getType() {
      return 31;
    }

    private String loadText() {
      return JabberApplication.getApplication()
          .getString(R.string.no_participants_in_group);
    }

    public String getText() {
      return this.text;
    }
  }

  /**
   * initSectionTypes must run before buildItems. Otherwise sectionTypes would hold three zeros,
   * and each zero would fall into the member branch of buildSection.
   */
  RoomParticipantAdapter(IMConversation conversation, View.OnClickListener clickListener) {
    this.clickListener = clickListener;
    this.chatRoomService = conversation;
    initSectionTypes();
    this.items = buildItems();
  }

  /**
   * Returns an empty list for a null conversation or a null participant vector; otherwise it
   * returns one contact per participant, in vector order.
   */
  private List<Contact> participantContacts(InstantMessageConversation conversationInstance) {
    ArrayList arrayList = new ArrayList();
    if (conversationInstance == null) {
      return arrayList;
    }
    InstantMessageParticipantVector allParticipants = conversationInstance.getAllParticipants();
    if (allParticipants != null) {
      int size = (int) allParticipants.size();
      for (int i = 0; i < size; i++) {
        arrayList.add(allParticipants.get(i).getContact());
      }
    }
    return arrayList;
  }

  /**
   * Section 100 reads admins and 101 reads moderators. Any other section reads the live
   * participants in an open room and the room's members otherwise. Contacts are sorted by display
   * name, ignoring case, so "bob" and "Alice" become Alice, bob. Only an empty member section gets
   * the placeholder; empty admin or moderator sections come back empty.
   */
  private List<TypedItem> buildSection(int sectionType) {
    ChatRoomViewModel roomInfo = this.chatRoomService.getRoomInfo();
    List<Contact> list;
    ArrayList arrayList = new ArrayList();

    if (sectionType == 100) {
      list = roomInfo.getAdminUsers();
    } else if (sectionType == 101) {
      list = roomInfo.getModerators();
    } else {
      list = roomInfo.getAccessType() == ChatRoomAccessType.OpenRoom ?
          participantContacts(
              this.chatRoomService.getConversationInstance()) : roomInfo.getMembers();
    }

    if (list != null && list.size() > 0) {
      Collections.sort(list, new Comparator<Contact>() {
        public int compare(Contact contact, Contact other) {
          return contact.getDisplayName().compareToIgnoreCase(other.getDisplayName());
        }
      });
      for (Contact contact : list) {
        arrayList.add(new ContactViewHolder.ContactItem(contact));
      }
    } else if (sectionType == 102) {
      // An empty member section shows a placeholder row
      arrayList.add(new NoParticipantsItem());
    }

    return arrayList;
  }

  /**
   * Type 1 is the room header, 2 is a group header, 3 is a contact row and 31 is the placeholder.
   * Any other type returns -1.
   */
  private int layoutForType(int type) {
    if (type != 1) {
      if (type != 2) {
        if (type != 3) {
          if (type != 31) {
            return -1;
          }
          return R.layout.item_contact_list_contact_empty;
        }
        return R.layout.item_contact_pchat_room_info;
      }
      return R.layout.item_pchat_participants_group;
    }
    return R.layout.item_pchat_room_header;
  }

  /**
   * With no conversation the list is empty. For example, with two admins, no moderators and no
   * members, the result is header, admins header (count 2), two contacts, members header (count 0)
   * and placeholder: six items, with the moderator section left out.
   */
  private List<TypedItem> buildItems() {
    if (this.chatRoomService == null) {
      return new ArrayList();
    }
    ChatRoomViewModel roomInfo = this.chatRoomService.getRoomInfo();
    this.isAdmin = isRoomAdmin(roomInfo);
    this.accessType = roomInfo.getAccessType();
    ArrayList arrayList = new ArrayList();
    if (isParticipantsHidden()) {
      arrayList.addAll(buildSection(102));
    } else {
      arrayList.add(new PChatRoomViewHolder.PChatRoomItem());
      for (int sectionType : this.sectionTypes) {
        List<TypedItem> sectionContacts = buildSection(sectionType);
        // The moderator section is dropped entirely when empty; the admin and member sections
        // always get a header.
        if (sectionType != 101 || sectionContacts.size() > 0) {
          int size = sectionContacts.size();
          // A lone placeholder is not a participant, so the header shows 0 instead of 1.
          if (sectionContacts.size() == 1 &&
              sectionContacts.get(0).getType() == 31) {
            size = 0;
          }
          arrayList.add(new GroupHeaderViewHolder.GroupHeaderItem(sectionType, size));
          arrayList.addAll(sectionContacts);
        }
      }
    }
    return arrayList;
  }

  // Section ids: admins, moderators, members
  private void initSectionTypes() {
    this.sectionTypes[0] = 100;
    this.sectionTypes[1] = 101;
    this.sectionTypes[2] = 102;
  }

  private boolean isRoomAdmin(ChatRoomViewModel chatRoomViewModel) {
    PersistentChatRoomAffiliation affiliation = chatRoomViewModel.getAffiliation();
    return affiliation == PersistentChatRoomAffiliation.AffiliationAdmin ||
        affiliation == PersistentChatRoomAffiliation.AffiliationOwner;
  }

  @Override
  public final int getItemViewType(int i) {
    // While participants are hidden, every row except the placeholder is reported as a contact row.
    if (isParticipantsHidden() && this.items.get(i).getType() != 31) {
      return 3;
    }
    return this.items.get(i).getType();
  }

  @Override
  public int getItemCount() {
    return this.items.size();
  }

  /**
   * onChanged fires on notifyDataSetChanged, which refresh uses, so the announcement follows each
   * rebuild. The observer is unregistered on detach.
   */
  @Override
  public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        super.onChanged();
        AccessibilityUtils.announceItemCount(recyclerView, getItemCount());
      }
    };
    this.dataObserver = adapterDataObserver;
    registerAdapterDataObserver(adapterDataObserver);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
    View inflate =
        LayoutInflater.from(viewGroup.getContext()).inflate(layoutForType(type), viewGroup, false);
    if (type != 1) {
      if (type != 2) {
        if (type != 3) {
          if (type != 31) {
            return null;
          }
          return new TextViewHolder(inflate);
        }
        return new ContactViewHolder(inflate);
      }
      return new GroupHeaderViewHolder(inflate);
    }
    return new PChatRoomViewHolder(inflate);
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);
    RecyclerView.AdapterDataObserver adapterDataObserver = this.dataObserver;
    if (adapterDataObserver != null) {
      unregisterAdapterDataObserver(adapterDataObserver);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
    // The placeholder is bound with its text and disabled. A contact row shows as checked only
    // when a selection helper is set and the contact is selected.
    int itemViewType = viewHolder.getItemViewType();
    if (itemViewType != 1) {
      if (itemViewType != 2) {
        if (itemViewType != 3) {
          if (itemViewType == 31) {
            ((TextViewHolder) viewHolder).bindText(
                ((NoParticipantsItem) this.items.get(i)).getText());
            viewHolder.itemView.setEnabled(false);
            return;
          }
          return;
        }
        ContactViewHolder contactViewHolder = (ContactViewHolder) viewHolder;
        ContactViewHolder.ContactItem contactItem =
            (ContactViewHolder.ContactItem) this.items.get(i);
        Contact contact = contactItem.getContact();
        contactViewHolder.bind(contact, isParticipantsHidden(), clickListener);
        ContactSelectionCallback contactSelectionCallback = this.selectionHelper;
        contactViewHolder.setChecked(
            contactSelectionCallback != null && contactSelectionCallback.isSelected(contact));
        return;
      }
      ((GroupHeaderViewHolder) viewHolder).bind(
          (GroupHeaderViewHolder.GroupHeaderItem) this.items.get(i), this.isAdmin,
          this.accessType,
          this.clickListener);
      return;
    }
    ((PChatRoomViewHolder) viewHolder).bind(this.chatRoomService, this.isAdmin,
        this.clickListener);
  }

  /**
   * Calls with payloads go through AdapterPayloadDispatcher instead of a full bind.
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i, List<Object> list) {
    AdapterPayloadDispatcher.bindWithPayloads(this, viewHolder, i, list);
  }

  /**
   * Returns null for positions out of range and for rows that hold no contact, such as headers and
   * the placeholder.
   */
  @Override
  public Contact getContact(int i) {
    if (i >= 0 && i < getItemCount()) {
      TypedItem typedItem = this.items.get(i);
      if (typedItem instanceof ContactViewHolder.ContactItem) {
        return ((ContactViewHolder.ContactItem) typedItem).getContact();
      }
      return null;
    }
    return null;
  }

  public boolean isParticipantsHidden() {
    return this.participantsHidden;
  }

  /**
   * Only stores the flag; the list changes when refresh is called.
   */
  public void setParticipantsHidden(boolean hidden) {
    this.participantsHidden = hidden;
  }

  public void setSelectionHelper(ContactSelectionCallback contactSelectionCallback) {
    this.selectionHelper = contactSelectionCallback;
  }

  /**
   * Also re-reads admin status and access type, since buildItems recomputes both.
   */
  public void refresh() {
    this.items = buildItems();
    notifyDataSetChanged();
  }
}
