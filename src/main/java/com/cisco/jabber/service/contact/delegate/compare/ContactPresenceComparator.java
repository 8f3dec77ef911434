/*
 * Orders contact holders by presence rank, lower ranks first, then falls back to ContactComparator
 * for contacts of equal rank. Away and Busy share rank 1, so an Away and a Busy contact are
 * ordered by the fallback alone.
 */
package com.cisco.jabber.service.contact.delegate.compare;

import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceState;
import com.cisco.jabber.service.contact.delegate.ContactHolder;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ContactPresenceComparator implements Comparator<ContactHolder>, Serializable{
	/**
	 * Static lookup shared by all instances; each listed state maps to a rank, and a lower rank
	 * sorts earlier.
	 */
	private static Map<PresenceState, Integer> presenceRank = new HashMap< PresenceState, Integer >();
	
	private static ContactComparator contactComparator;
	static{
		presenceRank.put(PresenceState.Available, 0);
		presenceRank.put(PresenceState.Away, 1);
		presenceRank.put(PresenceState.Busy, 1);
		presenceRank.put(PresenceState.DoNotDisturb, 2);
		presenceRank.put(PresenceState.Unavailable, 3);
		presenceRank.put(PresenceState.Unknown, 4);
		
		contactComparator = new ContactComparator();
	}
	
	@Override
	public int compare(ContactHolder one, ContactHolder two) {
		// Subtracting ranks gives a negative result when the first ranks better: Available (0)
		// against DoNotDisturb (2) returns -2, so the available contact sorts first. Both holders
		// need a contact with a presence.
		int rankDiff = presenceRank.get(one.contact.getPresence().getState()) - presenceRank.get(two.contact.getPresence().getState());
		if(rankDiff != 0)
			return rankDiff;
		
		return contactComparator.compare(one, two);
	}

}
