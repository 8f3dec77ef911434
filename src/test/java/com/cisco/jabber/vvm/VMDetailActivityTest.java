package com.cisco.jabber.vvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.common.widget.EmptyRecyclerLayout;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailError;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailFolderType;
import com.cisco.jabber.telephony.call.CallsWorld;
import com.cisco.jabber.vvm.forward.VMActionActivity;
import com.cisco.jabber.vvm.forward.VoicemailRecorder;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * I2, I3 and I4: a voicemail's detail screen, as a tap on its row in the list opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class VMDetailActivityTest {
    /**
     * Id of the voicemail that open() shows; a test may replace it with another voicemail before
     * opening.
     */
    private String voicemailId;

    @Before
    public void setUp() {
        // Voicemail is enabled in the server config before sign-in, and the registration result is
        // set to no error before the voicemail is added.
        SystemServerSide.setServerConfig("Voicemail_Enabled", "true");
        CallsWorld.signInWithPhone("1000");
        TelephonyServerSide.voicemailRegisterResult(VoicemailError.NoError);
        // The time argument is the current milliseconds times 1000, and the four bytes are the
        // voicemail's stored audio.
        voicemailId = TelephonyServerSide.newVoicemail("Dan Fox", "2003", "dan@example.test", "Call me",
                System.currentTimeMillis() * 1000L, 4_000, new byte[] {1, 2, 3, 4});
        // The device's decoder: any audio it is given lasts 4 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4_000, 0));
    }

    @After
    public void tearDown() {
        // The player is a singleton that outlives a test, so it is stopped here, and the server
        // fake is reset for the next test.
        VoicemailPlayer.getInstance().stop();
        TelephonyServerSide.reset();
    }

    private VMDetailActivity open() {
        // The detail screen finds its voicemail through the VM_UniqueIdentifier extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VMDetailActivity.class)
                .putExtra("VM_UniqueIdentifier", voicemailId);
        VMDetailActivity activity = Robolectric.buildActivity(VMDetailActivity.class, intent).setup().get();
        CallsWorld.idle();
        return activity;
    }

    /** Forward on the detail screen: the compose screen it opens. */
    private VMActionActivity forward() {
        VMDetailActivity detail = open();
        // The forward click only records the start, and the compose screen is built from that
        // intent.
        detail.findViewById(R.id.vm_detail_forward).performClick();
        VMActionActivity compose = Robolectric.buildActivity(VMActionActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        CallsWorld.idle();
        return compose;
    }

    /** Forward, then "han" typed in To and the directory's Hana Ivo picked from the results. */
    private VMActionActivity forwardToHana() {
        TelephonyServerSide.addVoicemailDirectoryEntry("Hana Ivo", "hana@example.test", "hana@example.test", false);
        VMActionActivity compose = forward();
        ((EditText) compose.findViewById(R.id.chip_edit_text)).setText("han");
        CallsWorld.idle();
        // The results list sits inside EmptyRecyclerLayout. It is measured with spec 0
        // (unspecified) and laid out at 480 by 800 so that the first row's view holder exists;
        // before layout, findViewHolderForAdapterPosition returns null.
        RecyclerView results = ((EmptyRecyclerLayout) compose.findViewById(R.id.recycler_view)).getRecyclerView();
        results.measure(0, 0);
        results.layout(0, 0, 480, 800);
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        CallsWorld.idle();
        return compose;
    }

    private Voicemail voicemail() {
        // Index 0 of the voicemail service's list.
        return SFHelper.getVoicemailService().getVoicemails().get(0);
    }

    @Test
    public void playFetchesTheAudioAndPlaysIt() {
        VMDetailActivity activity = open();
        assertEquals("2003", ((TextView) activity.findViewById(R.id.vm_detail_txt_number)).getText().toString());

        // The flipper starts playback; the action view's description then reads as playing, and
        // the voicemail is marked read.
        activity.findViewById(R.id.vm_actionFlipper).performClick();
        CallsWorld.idle();

        assertEquals(activity.getString(R.string.lable_vm_playing),
                activity.findViewById(R.id.vm_detail_action).getContentDescription());
        assertTrue(voicemail().getRead());
    }

    @Test
    public void deleteMovesTheVoicemailToTheTrashAndClosesTheScreen() {
        VMDetailActivity activity = open();
        // The options menu offers a call back before the delete.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.vm_action_start_call).isVisible());

        activity.findViewById(R.id.vm_detail_delete).performClick();
        CallsWorld.idle();

        // Delete marks the voicemail as deleted instead of taking it off the list, since index 0
        // is still read after the delete.
        assertTrue(voicemail().getDeleted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forwardWithoutANewRecordingSendsTheOriginal() {
        VMActionActivity compose = forwardToHana();
        EditText to = compose.findViewById(R.id.chip_edit_text);
        // Picking Hana turns the typed han into a recipient, so the raw text no longer holds it.
        assertFalse(to.getText().toString().contains("han"));
        // With no recording attached, forwarding sends the original: the voicemail is in the Sent
        // folder, addressed to Hana's SMTP address.
        shadowOf(compose).clickMenuItem(R.id.forward_voicemail);
        CallsWorld.idle();

        Voicemail sent = voicemail();
        assertEquals(VoicemailFolderType.Sent, sent.getFolderType());
        assertEquals("hana@example.test", sent.getRecipients().get(0).getSmtpAddress());
        assertTrue(compose.isFinishing());
    }

    @Test
    public void forwardWithANewRecordingSendsAWaveOfTwoBytesPerSample() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone: a quarter second of 44.1 kHz 16-bit mono sound, then silence.
        AtomicInteger unheard = new AtomicInteger(22_050);
        // Each read returns the smaller of what was asked for and what is left of 44,100 samples/s
        // × 0.25 s × 2 bytes = 22,050 bytes; once these run out, reads return 0.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                int read = Math.min(size, unheard.get());
                unheard.addAndGet(-read);
                return read;
            }
        });
        // The device's decoder reads the recording as lasting 250 ms.
        ShadowMediaMetadataRetriever.addMetadata(VoicemailRecorder.getInstance().getFile().getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "250");
        // The compose screen opens only after the microphone source and the recorder file's
        // duration entry are in place.
        VMActionActivity compose = forwardToHana();
        compose.findViewById(R.id.vm_attached_btn).performClick();
        CallsWorld.idle();
        // The first click starts recording, and waitFor lets real time pass until the recorder has
        // read all 22,050 bytes; the second click then stops it.
        ShadowDialog.getLatestDialog().findViewById(R.id.record_btn).performClick();
        CallsWorld.waitFor(() -> unheard.get() == 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.record_btn).performClick();
        ViewSwitcher attached = compose.findViewById(R.id.vm_attached_switcher);
        // Waits until the attachment area switches to its body view, which shows the recording is
        // attached.
        CallsWorld.waitFor(() -> attached.getCurrentView().getId() == R.id.vm_attached_body);
        shadowOf(compose).clickMenuItem(R.id.forward_voicemail);
        CallsWorld.idle();

        // The voicemail system hands back the sent message's audio: the recording, then the forwarded one.
        Voicemail forwarded = voicemail();
        forwarded.fetchAudioAttachments();
        CallsWorld.idle();
        // The first attachment is the recording as a WAV file: a 44-byte header plus 22,050 data
        // bytes, 22,094 in all.
        byte[] sent = forwarded.getAttachments().get(0).getData().getBytes();
        assertEquals(44 + 22_050, sent.length);
        // Block align: one 16-bit mono sample is 2 bytes.
        assertEquals(2, sent[32]);
        // The header stores it little-endian at bytes 32 and 33, so the value 2 reads as 2, then
        // 0.
        assertEquals(0, sent[33]);
    }

    /**
     * ShadowDecodingMediaPlayer refuses sources with no bytes, so playing the original before its
     * audio has arrived fails with an IOException.
     */
    @Test
    @Config(shadows = ShadowDecodingMediaPlayer.class)
    public void theOriginalArrivingWhileTheRecordingPlaysStillPlays() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Here the duration entry is keyed by a DataSource made from the recorder file's path, and
        // gives 3000.
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(VoicemailRecorder.getInstance().getFile().getAbsolutePath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        VMActionActivity compose = forward();
        compose.findViewById(R.id.vm_attached_btn).performClick();
        CallsWorld.idle();
        // Two clicks in a row start a recording and stop it at once.
        View record = ShadowDialog.getLatestDialog().findViewById(R.id.record_btn);
        record.performClick();
        record.performClick();
        View recording = compose.findViewById(R.id.vm_attached_actionFlipper);
        // Waits until the recording's play control is shown.
        CallsWorld.waitFor(recording::isShown);

        // The original is still being fetched when the user plays the new recording.
        compose.findViewById(R.id.vm_forward_actionFlipper).performClick();
        // The recording is played right after; the assertion reads the original's action view,
        // which must show playing once that audio has arrived.
        recording.performClick();
        CallsWorld.idle();

        assertEquals(compose.getString(R.string.lable_vm_playing),
                compose.findViewById(R.id.vm_forward_action).getContentDescription());
    }

    @Test
    public void holdingThePhoneToTheEarShowsTheEarpieceNotice() {
        // A second voicemail, from 2006, replaces the id, so open() shows this one instead of the
        // one from setUp.
        voicemailId = TelephonyServerSide.newVoicemail("Eve Gray", "2006", "eve@example.test", "Salaries",
                System.currentTimeMillis() * 1000L, 4_000, false, true, false, new byte[] {5, 6});
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // A proximity sensor with a maximum range of 5 is added before the screen opens, so the
        // screen can find it.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        VMDetailActivity activity = open();
        // A secure voicemail plays through the earpiece; pausing it takes the notice away.
        activity.findViewById(R.id.vm_actionFlipper).performClick();
        CallsWorld.idle();
        // Play and then pause: with nothing playing, no snackbar is shown.
        activity.findViewById(R.id.vm_actionFlipper).performClick();
        CallsWorld.idle();
        assertNull(activity.findViewById(com.google.android.material.R.id.snackbar_text));

        // A reading of 0, below the range of 5, reports the phone as near; the screen then shows
        // its earpiece notice as a snackbar.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0f}).build());
        CallsWorld.idle();

        TextView notice = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull("no route notice", notice);
        assertEquals(activity.getString(R.string.vvm_play_by_earpiece), notice.getText().toString());
    }

    @Test
    public void theCallersAvatarIsShown() {
        VMDetailActivity activity = open();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.vm_detail_badge)
                .findViewById(R.id.contactlist_contact_avater_view).getVisibility());
    }

    /** The device's decoder reads the audio it is given and cannot prepare a source with no bytes. */
    @Implements(MediaPlayer.class)
    public static class ShadowDecodingMediaPlayer extends ShadowMediaPlayer {
        @Implementation
        protected void setDataSource(MediaDataSource source) throws IOException {
            // MediaDataSource.getSize gives -1 when the size is unknown, so both an empty size and
            // an unknown size are refused here.
            if (source.getSize() <= 0) {
                throw new IOException("no audio");
            }
            super.setDataSource(source);
        }
    }
}
