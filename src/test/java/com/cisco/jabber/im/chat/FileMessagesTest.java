package com.cisco.jabber.im.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** D5 sending a file from the chat's attach bar, D6 opening a received file from its row and saving a picture. */
@RunWith(RobolectricTestRunner.class)
public class FileMessagesTest {
    private static final String BOB = "bob@example.test";

    @Before
    public void setUp() {
        ChatWorld.reset();
        ChatWorld.signIn();
        ChatWorld.addUser(BOB, "Bob");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO);
    }

    private static ChatActivity openChat() {
        return ChatMessageActionsTest.open(
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("TO_CHAT_URI", BOB));
    }

    /** The row of the chat's message list that shows text. */
    public static View row(ChatActivity chat, String text) {
        View found = ChatMessageActionsTest.findText(chat.findViewById(R.id.chat_message_list), text);
        assertNotNull("no row " + text, found);
        RecyclerView list = chat.findViewById(R.id.chat_message_list);
        return list.findContainingItemView(found);
    }

    @Test
    public void pickedFileIsSentAndItsRowShowsItsName() throws Exception {
        File report = new File(System.getProperty("java.io.tmpdir"), "report.txt");
        Files.write(report.toPath(), "quarterly".getBytes(StandardCharsets.UTF_8));
        ChatActivity chat = openChat();

        View attach = chat.findViewById(R.id.multimedia_input);
        View sendFile = EmoticonPanelTest.withDescription(attach, chat.getString(R.string.send_file_content_description));
        ((View) sendFile.getParent()).performClick();
        ChatWorld.idle();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));
        ChatWorld.idle();

        ChatWorld.waitFor(() -> !ImServerSide.sentMessages(BOB).isEmpty());

        assertEquals(1, ImServerSide.sentMessages(BOB).size());
        TextView name = row(chat, "report.txt").findViewById(R.id.file_info_name);
        assertEquals("report.txt", name.getText().toString());
    }

    @Test
    public void tappingReceivedPictureDownloadsThenOpensIt() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] picture = png.toByteArray();
        ImServerSide.receiveFile(null, BOB, "beach.png", picture);
        ChatWorld.idle();
        ChatActivity chat = openChat();

        row(chat, "beach.png").performClick();
        ChatWorld.idle();
        row(chat, "beach.png").performClick();
        ChatWorld.idle();

        Intent preview;
        do {
            preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (preview != null && !PreviewBitmapActivity.class.getName().equals(preview.getComponent().getClassName()));
        assertNotNull(preview);
        assertArrayEquals(picture, Files.readAllBytes(new File(preview.getStringExtra("filepath")).toPath()));

        // The picture shows on its own screen, and Save in its menu saves it.
        PreviewBitmapActivity shown = Robolectric.buildActivity(PreviewBitmapActivity.class, preview).setup().get();
        ImageView image = shown.findViewById(R.id.image_preview);
        ChatWorld.waitFor(() -> image.getDrawable() != null);
        shown.findViewById(R.id.download_photo).performClick();
        ChatWorld.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(shown.getString(R.string.save_to_local_successfully,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        try (Cursor saved = resolver.query(downloads, new String[] {MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[] {"beach.png"}, null)) {
            assertTrue(saved.moveToFirst());
            try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(downloads, saved.getLong(0)))) {
                assertArrayEquals(picture, in.readAllBytes());
            }
        }
    }

    @Test
    public void receivedFileOffersForwardOnceDownloaded() {
        ImServerSide.receiveFile(null, BOB, "notes.txt", "agenda".getBytes(StandardCharsets.UTF_8));
        ChatWorld.idle();
        ChatActivity chat = openChat();

        row(chat, "notes.txt").performClick();
        ChatWorld.idle();
        row(chat, "notes.txt").findViewById(R.id.message_bubble).performLongClick();
        ChatWorld.idle();

        assertNotNull("no menu", ShadowDialog.getLatestDialog());
        assertNotNull(ChatMessageActionsTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                chat.getString(R.string.forward)));
    }

    @Test
    public void firstSaveWithoutStorageAccessAsksForIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO);
        File picture = new File(System.getProperty("java.io.tmpdir"), "sea.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(picture.toPath(), png.toByteArray());
        PreviewBitmapActivity shown = Robolectric.buildActivity(PreviewBitmapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreviewBitmapActivity.class)
                        .putExtra("filepath", picture.getPath())).setup().get();

        shown.findViewById(R.id.download_photo).performClick();
        ChatWorld.idle();

        assertNotNull(shadowOf(shown).getLastRequestedPermission());
        assertEquals(android.Manifest.permission.READ_MEDIA_IMAGES,
                shadowOf(shown).getLastRequestedPermission().requestedPermissions[0]);
    }
}
