/*
 * Fetches the audio attachments of one voicemail at a time, merges them into a single WAV byte
 * array held in a static cache, and reports each fetch outcome to listeners. observeVoicemail
 * first detaches any earlier observer, which reports false for the old voicemail. It then attaches
 * an AttachmentObserver and starts the fetch. The observer turns attachment-state changes into a
 * merged cache and a true or false notification. The fetching flag in attachmentState is written
 * by both the manager and the observer, and isObservedVoicemail reads it.
 */
package com.cisco.jabber.service.vvm;

import android.annotation.SuppressLint;

import app.voicemail2.VoicemailLogObserver;
import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.voicemailservicemodule.AttachmentsState;
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailAttachmentVector;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailObserver;
import com.cisco.jabber.utils.FileUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.vvm.VoicemailPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class VoicemailAttachmentManager {
	/**
	 * Observer currently attached to attachmentState.voicemail, or null when nothing is observed.
	 */
	private VoicemailObserver attachmentObserver;
	private final AttachmentHolder attachmentState = new AttachmentHolder();
    private final VvmServiceManager serviceManager;
	private final List<AttachmentListener> listeners = new ArrayList<AttachmentListener>();
	/**
	 * Merged audio of the most recently fetched voicemail; static, so it is shared by all
	 * instances until clearCachedAudio or the next merge replaces it.
	 */
	private static byte[] cachedAudio;
	/**
	 * Beep sound read once from the raw resource and reused for every later merge.
	 */
	private byte[] beepBytes;
	
	private final VvmServiceManager.VoicemailChangeListener serviceListener = new VvmServiceManager.VoicemailChangeListener() {

		@Override
		public void onServiceStopped() {
		}

		@Override
		public void onVoicemailChanged() {
		}
	};
	
	protected VoicemailAttachmentManager(final VvmServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}
	
	public static void clearCachedAudio() {
		cachedAudio = null;
	}

	private class AttachmentObserver extends VoicemailLogObserver {
		private final Voicemail voicemail;

		public AttachmentObserver(final Voicemail voicemail) {
			this.voicemail = voicemail;
		}
		
		@Override
		public void OnAttachmentsChanged(VoicemailAttachmentVector attachments,
				VoicemailAttachmentVector deletedAttachments) {
			// Overwrites the shared cache; a null or empty vector makes mergeAttachments return
			// null, which clears it.
			cachedAudio = mergeAttachments(attachments);
		}
		
		@Override
		public void OnAttachmentsStateChanged() {
			// Cleared before branching; only the AttachmentFetching branch sets it back to true.
			attachmentState.fetching = false;
			if (voicemail.getAttachmentsState() == AttachmentsState.AttachmentFetched) {
				// Merges only when attachments exist, so a fetched voicemail with none keeps the
				// previous cache but still reports success.
				if (voicemail.getAttachments() != null && voicemail.getAttachments().size() > 0) {
					OnAttachmentsChanged(voicemail.getAttachments(), null);
				}
				notifyAttachmentState(voicemail, true);
			} else if (voicemail.getAttachmentsState() == AttachmentsState.AttachmentFailed) {
				notifyAttachmentState(voicemail, false);
			} else if (voicemail.getAttachmentsState() == AttachmentsState.AttachmentFetching) {
				attachmentState.fetching = true;
				Logger.debug(Logger.LoggerModule.VVM, this, "OnAttachmentsStateChanged", "AttachmentFetching ongoing");
			} else if (voicemail.getAttachmentsState() == AttachmentsState.AttachmentUnknown) {
				Logger.debug(Logger.LoggerModule.VVM, this, "OnAttachmentsStateChanged", "AttachmentUnknown wired");
			} else if (voicemail.getAttachmentsState() == AttachmentsState.AttachmentStorageFailed) {
				notifyAttachmentState(voicemail, false);
				// This is the only branch in which the observer detaches itself from the
				// voicemail.
				voicemail.removeObserver(this);
			}
			Logger.debug(Logger.LoggerModule.VVM, this, "OnAttachmentsStateChanged", voicemail.getUniqueIdentifier(),
					voicemail.getAttachmentsState().toString());
		}
	}

	private static class AttachmentHolder {
		protected boolean fetching;
		protected Voicemail voicemail;
	}
	
	/**
	 * Returns a single attachment's bytes as they are and null for a null or empty vector. Several
	 * parts are merged in order, with a beep before each later part that is A-law or µ-law. For
	 * example, three parts where the second and third are such audio become [p0, beep, p1, beep,
	 * p2].
	 */
	private byte[] mergeAttachments(VoicemailAttachmentVector attachments) {
		if (attachments != null && attachments.size() > 0) {
			if (attachments.size() == 1) {
				return attachments.get(0).getData().getBytes();
			}
			
			List<byte[]> list = new ArrayList<byte[]>();
			for (int i = 0; i < attachments.size(); i++) {
				byte[] audio = attachments.get(i).getData().getBytes();
				// a beep separates consecutive parts
				if (i > 0 && WavMergeUtil.isAlawOrUlaw(audio)) {
					list.add(loadBeepBytes());
				}
				list.add(audio);
			}
			return WavMergeUtil.mergeWav(list);
		}
		return null;
	}


	public static byte[] getCachedAudio() {
		return cachedAudio;
	}
	
	@SuppressLint("ResultOfMethodCallIgnored")
	private byte[] loadBeepBytes() {
		if (beepBytes != null) {
			return beepBytes;
		}
		InputStream rawStream = JabberApplication.getApplication().getResources().openRawResource(R.raw.voicemail_beep);
		try {
			byte[] bytes = new byte[rawStream.available()];
			rawStream.read(bytes);
			beepBytes = bytes;
			return bytes;
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			FileUtils.closeInputStream(rawStream);
		}
		return null;
	}

	public interface AttachmentListener {
		public void onAttachmentStateChanged(final Voicemail voicemail, final boolean isStored);
	}
	
	public void addListener(final AttachmentListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Null is ignored. The observer is added before fetchAudioAttachments so that state changes
	 * raised by the fetch reach it.
	 */
	public void observeVoicemail(final Voicemail voicemail) {
		if (voicemail != null) {
			stopObserving();
			
			if (attachmentState.voicemail != voicemail) {
				attachmentState.voicemail = voicemail;
			}

			attachmentObserver = new AttachmentObserver(voicemail);
			voicemail.addObserver(attachmentObserver);
			voicemail.fetchAudioAttachments();
			attachmentState.fetching = true;
		}
	}

	public String getAttachmentPath(final Voicemail voicemail, int i) {
		return serviceManager.getAttachmentPath(voicemail, i);
	}
	
	protected void registerServiceListener() {
		serviceManager.addVoicemailChangeListener(serviceListener);
	}

	/**
	 * Asks the player whether the attachment's path is cached; false when no player instance
	 * exists.
	 */
	public boolean isAttachmentCached(final Voicemail voicemail, int i) {
		final VoicemailPlayer player = VoicemailPlayer.getInstance();
		if (player != null) {
			String attachmentPath = getAttachmentPath(voicemail, i);
			return player.isCached(attachmentPath);
		} else {
			return false;
		}
	}
	
	public boolean isObservedVoicemail(final Voicemail voicemail) {
		// True only while a fetch is in progress for a voicemail equal to this one by isEqual.
		// fetching becomes true only after attachmentState.voicemail is set, so the short-circuit
		// keeps isEqual off a null holder.
		return (attachmentState.fetching && attachmentState.voicemail.isEqual(voicemail));
	}

	protected void notifyAttachmentState(final Voicemail voicemail, final boolean isStored) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onAttachmentStateChanged(voicemail, isStored);
		}
	}

	public void removeListener(final AttachmentListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Does nothing unless an observer is attached. Otherwise it reports false for the observed
	 * voicemail even if its fetch already succeeded. The voicemail stays in the holder, but with
	 * fetching cleared isObservedVoicemail returns false.
	 */
	public void stopObserving() {
		if (attachmentObserver != null && attachmentState.voicemail != null) {
			attachmentState.voicemail.removeObserver(attachmentObserver);
			notifyAttachmentState(attachmentState.voicemail, false);
			attachmentObserver = null;
			attachmentState.fetching = false;
		}
	}
}
