package com.cisco.jabber.im.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** D5 sending a file from the chat's attach bar, D6 opening a received file from its row. */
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

    private static View row(ChatActivity chat, String text) {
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
        byte[] picture = {1, 2, 3, 4};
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
    }
}
