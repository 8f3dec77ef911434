/*
 * Pushes a list of contact records into the device contact store for one account, driven through
 * the base task's syncAccount entry point. syncAccount makes the account's ungrouped contacts
 * visible and then calls syncRawContacts. syncRawContacts resolves the account's group id, chooses
 * the list to write from the sync event, writes those contacts into that group and then updates
 * their statuses. Any exception in that work sets NativeContactSyncThread.syncDisabled, a static
 * flag shared with that class.
 */
package com.cisco.jabber.service.contact.delegate.sync;

import android.accounts.Account;
import android.content.Context;

import contact.sync.ContactInfo;
import contact.sync.ContactSyncTask;
import com.cisco.jabber.service.contact.delegate.NativeContactSyncThread;
import com.cisco.jabber.service.contact.delegate.NativeContacts;
import com.cisco.jabber.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class SyncContactsTask extends ContactSyncTask {

	public enum SyncEvent {
		RESET,
		UPDATE,
	}

	private final List<ContactInfo> rawContacts;
	private final SyncEvent syncEvent;

	public SyncContactsTask(Context context, List<ContactInfo> rawContacts, SyncEvent syncEvent) {
		super(context);
		this.rawContacts = rawContacts;
		this.syncEvent = syncEvent;
	}

	/**
	 * Entries found in both lists, as judged by ContactInfo.equals, are removed in place from both
	 * inputs. The remaining recent entries are flagged as selected. The result is a new list of
	 * the remaining cloud entries followed by those recent entries. With an empty recent list, as
	 * syncRawContacts passes, nothing is dropped and the result is a copy of the cloud list.
	 */
	private List<ContactInfo> mergeContactLists(List<ContactInfo> cloudContacts, List<ContactInfo> recentContacts) {
		// drop contacts present in both lists
		List<ContactInfo> tempList = new ArrayList<>(recentContacts);
		tempList.retainAll(cloudContacts);

		cloudContacts.removeAll(tempList);
		recentContacts.removeAll(tempList);

		// mark recent contacts as selected
		for (ContactInfo info : recentContacts) {
			info.setSelected(true);
		}

		// merge lists
		List<ContactInfo> mergedContacts = new ArrayList<>();
		mergedContacts.addAll(cloudContacts);
		mergedContacts.addAll(recentContacts);

		return mergedContacts;
	}

	@Override
	public void syncAccount(Account account) {
		if (account == null) {
			Logger.debug(Logger.LoggerModule.CONTACT, this, "performSync", "account is null");
			return;
		}
		try {
			NativeContacts.setUngroupedVisible(getContext(), account, true);
			syncRawContacts(rawContacts, account) ;
		} catch (Exception e) {
			// Every exception from either call lands here and sets the shared flag; the method
			// still returns normally.
			NativeContactSyncThread.syncDisabled = Boolean.TRUE;
			Logger.error(Logger.LoggerModule.CONTACT, this, "performSync", "Cannot perform Sync, there maybe something wrong with it. Perhaps you have rooted the phone and forbid to read the native contacts");
		}
	}

	public void syncRawContacts(List<ContactInfo> accounts, Account account)  {
		Logger.debug(Logger.LoggerModule.CONTACT, this, "doSyncContacts", "SyncEvent:%s, RawContact count: %d", syncEvent.toString(), accounts.size());
		//all raw contacts will be attached with the group with this id.
		long groupId = NativeContacts.getOrCreateGroupId(context, account);
		List<ContactInfo> contacts = rawContacts;
		// RESET writes a merged copy of the parameter list; UPDATE writes the list held in the
		// field unchanged.
		if (syncEvent == SyncEvent.RESET) {
			contacts = mergeContactLists(accounts, new ArrayList<ContactInfo>());
		}
		//sync all the changes with device.
		NativeContacts.updateContacts(context, account.name, contacts, groupId, 0L);
		// Statuses are always taken from the parameter list, whichever list was written above.
		NativeContacts.updateStatuses(context, accounts);
	}

}
