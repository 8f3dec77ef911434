/*
 * Keeps a local snapshot of the primary and secondary voicemail lists from VvmServiceManager and
 * relays registration, service-stop and change callbacks to its own listeners. registerCallbacks
 * hooks it into the service manager and takes the first snapshot. Each change refreshes the
 * snapshot before listeners hear of it. It also tracks voicemails whose delete or restore is
 * pending for a 5-second undo window. Callers set the pending lists and lastChangeTime. Changes
 * within the window drop entries whose deleted flag has reached the expected value, and undoTimer
 * clears everything when it finishes. A VmStatusChangedEvent is posted on the default EventBus
 * when a pending list empties and when the timer finishes.
 */
package com.cisco.jabber.service.vvm;

import android.os.CountDownTimer;

import events.VmStatusChangedEvent;
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailError;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailFolderType;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailService;
import com.cisco.jabber.utils.Logger;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class VoicemailListManager {
	private List<Voicemail> voicemails = new ArrayList<Voicemail>();
	private List<Voicemail> secondaryVoicemails = new ArrayList<Voicemail>();
	/**
	 * Stored by reference in setPendingDeleted, so clearPendingDeleted empties the list object the
	 * caller passed in; the same holds for pendingRestored.
	 */
	private List<Voicemail> pendingDeleted = new ArrayList<Voicemail>();
	private List<Voicemail> pendingRestored = new ArrayList<Voicemail>();
	/**
	 * Public flag that no code here reads or writes.
	 */
	public boolean loading = false;
	
	private final List<VoicemailListener> listeners =
			new ArrayList<VoicemailListener>();

	private final VoicemailService voicemailService;
    private final VvmServiceManager serviceManager;
    /**
     * Start of the undo window in milliseconds since the epoch; -1 means no window is open.
     */
    private long lastChangeTime = -1;

    final private VvmServiceManager.RegisterResultListener registrationListener = new VvmServiceManager.RegisterResultListener() {
		@Override
		public void onRegisterResult(boolean registering, VoicemailError result) {
			notifyRegisterResult(registering, result);
		}
	};
	
	final private VvmServiceManager.VoicemailChangeListener changeListener = new VvmServiceManager.VoicemailChangeListener() {
		@Override
		public void onServiceStopped() {
			notifyServiceStopped();
		}

		@Override
		public void onVoicemailChanged() {
			Logger.debug(Logger.LoggerModule.VVM, this, "onVMChanged", "voice mail changed");

			// Refreshed first so listeners reading getVoicemails inside onVoicemailChanged see the
			// new lists.
			refreshVoicemails();
			notifyVoicemailChanged();

			// drop pending items once the change has reached the list
			if ((System.currentTimeMillis() - lastChangeTime) < 5 * 1000) {
				if (!pendingDeleted.isEmpty()) {
					Logger.debug(Logger.LoggerModule.VVM, this, "onVMChanged", "remove deleted voice mail");
					// Walks backward so removing an entry does not shift the entries still to be
					// visited.
					for (int i = pendingDeleted.size() - 1; i >= 0; i--) {
						if (pendingDeleted.get(i).getDeleted()) {
							pendingDeleted.remove(pendingDeleted.get(i));
						}
					}

					// Posts only when this pass empties the list; a list that was already empty
					// posts nothing.
					if (pendingDeleted.isEmpty()) {
						Logger.debug(Logger.LoggerModule.VVM, this, "onVMChanged", "post VMStatusChangedEvent");
						EventBus.getDefault().post(new VmStatusChangedEvent());
					}
				}

				if (!pendingRestored.isEmpty()) {
					Logger.debug(Logger.LoggerModule.VVM, this, "onVMChanged", "remove restored voice mail");
					for (int i = pendingRestored.size() - 1; i >= 0; i--) {
						// Restored entries are dropped once their deleted flag has turned false,
						// the reverse of the check above.
						if (!pendingRestored.get(i).getDeleted()) {
							pendingRestored.remove(pendingRestored.get(i));
						}
					}

					if (pendingRestored.isEmpty()) {
						Logger.debug(Logger.LoggerModule.VVM, this, "onVMChanged", "post VMStatusChangedEvent");
						EventBus.getDefault().post(new VmStatusChangedEvent());
					}
				}
			}
		}
	};

	/**
	 * Five-second countdown with one-second ticks that are ignored; callers start it, and
	 * finishing ends the undo window.
	 */
	public final CountDownTimer undoTimer = new CountDownTimer(5 * 1000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			// Clears both lists and closes the window whether or not the server changes arrived,
			// then posts the status event.
			Logger.debug(Logger.LoggerModule.VVM, this, "onFinish", "stop voice mail timer");
			clearPendingDeleted();
			clearPendingRestored();
			setLastChangeTime(-1);
			EventBus.getDefault().post(new VmStatusChangedEvent());
		}
	};
	
	protected VoicemailListManager(final VoicemailService voicemailService,
	        final VvmServiceManager serviceManager) {
		this.voicemailService = voicemailService;
		this.serviceManager = serviceManager;
	}

	public interface VoicemailListener {
		public void onVoicemailChanged();
		public void onServiceStopped();
		public void onRegisterResult(boolean isRegistered, final VoicemailError result);
	}

	/**
	 * The same callbacks, under the name the status screens implement.
	 */
	public interface VoicemailListListener extends VoicemailListener {
	}

	/**
	 * Replaces both snapshots with whatever the service manager returns at this moment.
	 */
	private void refreshVoicemails() {
		voicemails = serviceManager.getVoicemails();
		secondaryVoicemails = serviceManager.getSecondaryVoicemails();
	}

	public void setActive(final boolean active) {
		// Reports the given active flag as the registration state, with NoError as the result.
		serviceManager.updateRegisterState(false, active, VoicemailError.NoError);
	}
	
	public void setPendingDeleted(List<Voicemail> voicemailList) {
		pendingDeleted = voicemailList;
	}

	public void setPendingRestored(List<Voicemail> voicemailList) {
		pendingRestored = voicemailList;
	}

	public void addListener(final VoicemailListener listener) {
		listeners.add(listener);
	}

	public void clearPendingDeleted() {
		pendingDeleted.clear();
	}

	public void clearPendingRestored() {
		pendingRestored.clear();
	}

	public void refreshFromServer() {
		serviceManager.syncVoicemails();
	}
	
	public List<Voicemail> getVoicemails() {
		return voicemails;
	}
	
	public VoicemailError getLastError() {
		return serviceManager.getLastError();
	}

	public List<Voicemail> getSecondaryVoicemails() {
		return secondaryVoicemails;
	}

	/**
	 * Counts unread voicemails outside the Sent folder, in the primary snapshot only.
	 */
	public long getUnreadCount() {
		long unreadCount = 0;
		for (int i = 0; i < voicemails.size(); i++) {
			final Voicemail voicemail = voicemails.get(i);
			if (!voicemail.getRead() && voicemail.getFolderType() != VoicemailFolderType.Sent) {
				unreadCount++;
			}
		}
		return unreadCount;
	}

	/**
	 * Scans both lists without stopping early, so the last match wins. An id present in both lists
	 * returns the secondary entry. A null id returns null.
	 */
	public Voicemail findVoicemail(final String voicemailId) {
		if (voicemailId == null) return null;
		
		Voicemail foundVoicemail = null;
		for (int i = 0; i < voicemails.size(); i++) {
			final Voicemail voicemail = voicemails.get(i);
			if (voicemailId.equals(voicemail.getUniqueIdentifier())) {
				foundVoicemail = voicemail;
			}
		}
		for (int i = 0; i < secondaryVoicemails.size(); i++) {
			final Voicemail voicemail = secondaryVoicemails.get(i);
			if (voicemailId.equals(voicemail.getUniqueIdentifier())) {
				foundVoicemail = voicemail;
			}
		}
		return foundVoicemail;
	}

	/**
	 * Listeners are added before the first snapshot, so a change arriving afterwards refreshes it
	 * again.
	 */
	protected void registerCallbacks() {
		serviceManager.addRegisterResultListener(registrationListener);
        serviceManager.addVoicemailChangeListener(changeListener);
        refreshVoicemails();
	}

	public boolean isSyncing() {
		return serviceManager.isSyncing();
	}

	public boolean isLoaded() {
		return serviceManager.isLoaded();
	}

	/**
	 * Membership is by equals against the current secondary snapshot.
	 */
	public boolean isSecondary(final Voicemail voicemail) {
		return secondaryVoicemails.contains(voicemail);
	}

	/**
	 * Listeners are called in the order they were added.
	 */
	protected void notifyRegisterResult(boolean isRegistered, final VoicemailError result) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onRegisterResult(isRegistered, result);
		}
	}

	protected void notifyServiceStopped() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onServiceStopped();
		}
	}

	protected void notifyVoicemailChanged() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onVoicemailChanged();
		}
	}

	public void purgeDeleted() {
		// Goes straight to the voicemail service, not through VvmServiceManager.
		voicemailService.purgeDeletedVoicemails();
	}
	
	public void removeListener(final VoicemailListener listener) {
		listeners.remove(listener);
	}

	public void notifyInvalidCertificate() {
		// Reports the service as not registered, with the client-certificate error as the cause.
		serviceManager.updateRegisterState(false, false, VoicemailError.InvalidClientCertificate);
	}

	public void setLastChangeTime(long lastChangeTime) {
		this.lastChangeTime = lastChangeTime;
	}

	/**
	 * Reports the current registration result of the voicemail service.
	 */
	public void reportRegistrationResult() {
		// The registered flag is true only when the last error is NoError, and it is paired with
		// the service's current register result.
		serviceManager.updateRegisterState(false, getLastError() == VoicemailError.NoError,
				voicemailService.getRegisterResult());
	}

	/**
	 * Reports the voicemail service as not registered.
	 */
	public void notifyNotRegistered(){
		serviceManager.updateRegisterState(false, false,
				VoicemailError.NotRegistered);
	}
}
