/*
 * Adapter listing recent contacts under a single "Recent" header row, so each adapter position is
 * the recent-list index plus one. The recent list is observed only while the selection observer is
 * registered, and its changes become shifted RecyclerView notifications. While the adapter is
 * attached, a separate data observer announces the item count for accessibility on full refreshes.
 */
package com.cisco.jabber.im.startchat;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;

import java.util.HashSet;

import app.compat.AccessibilityUtils;
import app.search.adapter.ContactListAdapter;
import contacts.ContactList;
import contacts.ObservableList;

public class StartChatAdapter extends ContactListAdapter
{

  private final ObservableList.ListObserver<Contact> contactDataListener =
    new ObservableList.ListObserver<Contact>()
    {
      @Override
      public void onChanged()
      {
        notifyDataSetChanged();
      }

      @Override
      public void onItemInserted(int position, Contact item)
      {
        notifyItemInserted(position + 1); // add one due to recent title
      }

      @Override
      public void onItemRemoved(int position, Contact item)
      {
        // When the last contact goes, the count drops from 2 to 0, so the header and that contact
        // are removed together as rows 0 and 1.
        if (contactDataSource.isEmpty())
        {
          notifyItemRangeRemoved(0, 2);
        }
        else
        {
          notifyItemRemoved(position + 1); // add one due to recent title
        }
      }
    };

  private final ContactList contactDataSource;

  private RecyclerView.AdapterDataObserver dataObserver;

  StartChatAdapter(HashSet<String> selectedMemberIds, ContactList contactList)
  {
    super(selectedMemberIds, contactList);
    // Rows come from the recent contacts list, not from the contactList handed to the superclass.
    contactDataSource = JcfServiceManager.getInstance().getContactManager().getRecentContactsManager().getRecentContactsList();
  }

  /**
   * Position 0 yields the header's string resource id; position 3 yields recent contact index 2.
   */
  @Override
  public Object getItem(int position)
  {
    if (position == 0)
    {
      return R.string.start_chat_recent;
    }
    else
    {
      return contactDataSource.get(position - 1);
    }
  }

  @Override
  public int getItemCount()
  {
    // An empty list shows no rows at all, header included; three contacts give four rows.
    return contactDataSource.isEmpty()
      ? 0 : (contactDataSource.size() + 1); // add 1 for the "Recent" title
  }

  @Override
  public int getItemViewType(int position)
  {
    return (position == 0) ? R.layout.list_item_header : R.layout.list_item_contact;
  }

  @Override
  public void onAttachedToRecyclerView(final RecyclerView recyclerView)
  {
    super.onAttachedToRecyclerView(recyclerView);

    // A new observer is created on each attach and captures that RecyclerView; it is removed again
    // on detach.
    dataObserver = new RecyclerView.AdapterDataObserver()
    {
      @Override
      public void onChanged()
      {
        super.onChanged();
        AccessibilityUtils.announceItemCount(recyclerView, getItemCount());
      }
    };

    registerAdapterDataObserver(dataObserver);
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView)
  {
    super.onDetachedFromRecyclerView(recyclerView);
    if (dataObserver != null)
    {
      unregisterAdapterDataObserver(dataObserver);
    }
  }

  @Override
  public void registerSelectionObserver()
  {
    super.registerSelectionObserver();
    contactDataSource.registerObserver(contactDataListener);
  }

  @Override
  public void unregisterSelectionObserver()
  {
    super.unregisterSelectionObserver();
    contactDataSource.unregisterObserver(contactDataListener);
  }
}
