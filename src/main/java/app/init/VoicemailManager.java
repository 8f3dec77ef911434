/*
 * Serves a watch's voicemail requests through the voicemail service manager. download reports at
 * once when the attachment is cached. Otherwise it records the id, registers this object as
 * attachment listener the first time, and asks the service to observe the voicemail;
 * onAttachmentStateChanged then reports the id once it is stored. handleAction plays a cached
 * attachment through the shared player, and dismiss cancels the phone notification. Reports go to
 * WearableServiceManager as VmAction objects.
 */
package app.init;

import java.util.HashSet;
import java.util.Set;

import com.cisco.im.watchlib.data.VmAction;
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.vvm.VoicemailAttachmentManager;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.vvm.VoicemailPlayer;

import app.notification.NotificationHelper;

/**
 * The phone side of the voicemail actions a watch asks for: fetching a voicemail's audio, playing
 * it on the phone, and dropping the voicemail notification. Each finished action is reported back
 * to the watch.
 */
public final class VoicemailManager implements VoicemailAttachmentManager.AttachmentListener {
    private static final int VOICEMAIL_NOTIFICATION_ID = 1008;

    /**
     * Created lazily under the class lock; the single instance owns the pending ids and the
     * listener flag.
     */
    private static VoicemailManager instance;

    /**
     * Ids asked for and not yet reported; an id requested twice before it is stored is held once
     * and reported once.
     */
    private final Set<String> pendingDownloadIds = new HashSet<>();
    /**
     * Keeps addListener to a single call; this class never removes the listener.
     */
    private boolean listening;

    private VoicemailManager() {
    }

    public static synchronized VoicemailManager getInstance() {
        if (instance == null) {
            instance = new VoicemailManager();
        }
        return instance;
    }

    private static VoicemailAttachmentManager attachments() {
        return JcfServiceManager.getInstance().getVoicemailServiceManager().getAttachmentManager();
    }

    private static Voicemail find(String vmId) {
        return JcfServiceManager.getInstance().getVoicemailServiceManager().getVoicemailListManager().findVoicemail(vmId);
    }

    /**
     * Starts fetching the audio of the voicemail; the watch is told once it is stored on the
     * phone. An unknown id is only logged.
     */
    public void download(String vmId) {
        Voicemail voicemail = find(vmId);
        if (voicemail == null) {
            Logger.warn(Logger.LoggerModule.JABBER_WATCH, this, "download", "no voicemail %s", vmId);
            return;
        }
        // Attachment index 0 is the one checked, awaited and played throughout this class.
        if (attachments().isAttachmentCached(voicemail, 0)) {
            notifyDone(vmId, VmAction.Action.DOWNLOAD);
            return;
        }
        // Recorded before observing starts, so a stored callback that arrives straight away still
        // finds the id.
        pendingDownloadIds.add(vmId);
        if (!listening) {
            attachments().addListener(this);
            listening = true;
        }
        attachments().observeVoicemail(voicemail);
    }

    /** PLAY plays the voicemail's audio on the phone when it is stored there. */
    public void handleAction(VmAction vmAction) {
        if (vmAction == null || vmAction.action != VmAction.Action.PLAY) {
            return;
        }
        Voicemail voicemail = find(vmAction.vmId);
        // An uncached attachment is not fetched here and nothing is reported, so a download has to
        // finish first.
        if (voicemail == null || !attachments().isAttachmentCached(voicemail, 0)) {
            Logger.warn(Logger.LoggerModule.JABBER_WATCH, this, "handleAction", "voicemail %s not stored", vmAction.vmId);
            return;
        }
        VoicemailPlayer player = VoicemailPlayer.getInstance();
        player.setVoicemailId(vmAction.vmId);
        player.play(attachments().getAttachmentPath(voicemail, 0), false);
        WearableServiceManager.getInstance().notifyVmActionDone(vmAction);
    }

    /** Drops the voicemail notification on the phone (the watch was told already). */
    public void dismiss() {
        NotificationHelper.cancelNotification(VOICEMAIL_NOTIFICATION_ID);
    }

    @Override
    public void onAttachmentStateChanged(Voicemail voicemail, boolean isStored) {
        // remove returns true only for a pending id, so stored events for voicemails nobody asked
        // for are ignored.
        if (isStored && voicemail != null
                && pendingDownloadIds.remove(voicemail.getUniqueIdentifier())) {
            notifyDone(voicemail.getUniqueIdentifier(), VmAction.Action.DOWNLOAD);
        }
    }

    private static void notifyDone(String vmId, VmAction.Action action) {
        VmAction done = new VmAction();
        done.vmId = vmId;
        done.action = action;
        WearableServiceManager.getInstance().notifyVmActionDone(done);
    }
}
