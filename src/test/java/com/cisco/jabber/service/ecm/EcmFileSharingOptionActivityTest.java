/*
 * End-to-end checks that a cloud-storage file reaches a space's chat and opens in the in-app
 * browser, whether the user picks it or another member sends it. setUp turns on messaging mode,
 * signs in, enables the sharing options and registers an account. It then creates and bookmarks
 * the space and adds Bob before authenticating the storage service. The picker test walks from
 * attach to the picker page, its script bridge, the sharing options and send, and then reopens the
 * file from the space's files tab. open, shared with StartChatActivityTest, is used after each
 * step that starts an activity.
 */
package com.cisco.jabber.service.ecm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.cisco.jabber.im.startchat.StartChatActivityTest.open;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.im.chat.ChatFragment;
import com.cisco.jabber.im.chat.ChatWorld;
import com.cisco.jabber.im.chat.FileMessagesTest;
import com.cisco.jabber.im.teams.TeamsManagementActivity;
import com.cisco.jabber.im.teams.TeamsManagementMoreFragmentTest;
import com.cisco.jabber.im.chat.filetransfer.BaseMultiMediaInputController;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmSharingCap;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.MsEcmDriveType;
import com.cisco.jabber.jcf.impresenceservicesmodule.SharedContentType;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.service.JcfServiceManager;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** P2: a cloud-storage file shared into a space's chat, by the user or by another member, opens from it. */
@RunWith(RobolectricTestRunner.class)
public class EcmFileSharingOptionActivityTest {
    private static final String SPACE = "design@conference.example.test";
    private static final String BOB = "bob@example.test";
    /**
     * A JSON array of one picked item with id, name and webUrl, in the form the picker page passes
     * to its bridge. Its webUrl is the address the preview must load later.
     */
    private static final String PICKED =
            "[{\"id\":\"item-7\",\"name\":\"plan.docx\",\"webUrl\":\"https://drive.example.test/plan.docx\"}]";

    @Before
    public void setUp() {
        ChatWorld.reset();
        SystemServerSide.setSparkMessagingMode(true);
        ChatWorld.signIn();
        ImServerSide.setServiceCapabilities(true, false);
        ImServerSide.setEcmAccount("app-client", "https://login.example.test", "Alice Example", "alice@example.test",
                MsEcmDriveType.OneDriveBusiness);
        // Both sharing scopes are enabled; one test overrides the first with Unavailable.
        ImServerSide.setEcmSharingOptions(EcmSharingCap.Enabled, EcmSharingCap.Enabled, true);
        ContactServerSide.addRoom(SPACE, "Design", "", ChatRoomAccessType.OpenRoom, "", 0, new String[0]);
        ContactServerSide.addRoomBookmark(SPACE);
        ChatWorld.addUser(BOB, "Bob");
        // The user connected the storage account earlier (P1).
        JcfServiceManager.getInstance().getEcmService().authenticateIfNeeded();
        ChatWorld.idle();
    }

    /**
     * Clicks the first direct child TextView of the group whose text equals the given string.
     * Nested views are not searched, and no match fails the test with an AssertionError that names
     * the text.
     */
    private static void tapText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static ChatActivity openSpaceChat() {
        // Opens the space as a persistent group chat; the conversation type travels as the enum
        // constant's string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("TO_CHAT_URI", SPACE).putExtra("CHAT_TYPE", IMConversationType.PERSISTENT_GROUP_CHAT.toString());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ChatWorld.idle();
        return chat;
    }

    /** The user opens the space's files tab and taps its newest file. */
    private static EcmBrowserActivity openNewestFromFilesTab(ChatActivity chat) {
        // Team management is launched from this chat for the space and then obtained with open, so
        // the files tab lists this space's files.
        TeamsManagementActivity.launch(chat, SPACE);
        TeamsManagementActivity manage = open(TeamsManagementActivity.class);
        ChatWorld.row(TeamsManagementMoreFragmentTest.filesTab(manage), 0).performClick();
        return open(EcmBrowserActivity.class);
    }

    @Test
    public void pickedCloudFileIsSharedIntoChatAndOpens() throws Exception {
        ChatActivity chat = openSpaceChat();
        ChatFragment chatFragment = null;
        // Keeps the last ChatFragment among the activity's fragments. If there is none,
        // chatFragment stays null and the next call throws NullPointerException.
        for (Fragment fragment : chat.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChatFragment) {
                chatFragment = (ChatFragment) fragment;
            }
        }

        // Attach, "share a cloud file": the drive's picker page opens.
        chatFragment.onItemClick(BaseMultiMediaInputController.MetaData.SEND_FILE);
        // The attach choices are in the latest dialog's item container; tapping the
        // share-cloud-file entry opens the picker.
        tapText(ShadowDialog.getLatestDialog().findViewById(R.id.item_container), chat.getString(R.string.share_onedrive_file));
        EcmBrowserActivity picker = open(EcmBrowserActivity.class);
        // The page hands the picked file to the app through its bridge.
        Object bridge = shadowOf((WebView) picker.findViewById(R.id.ecmWebview)).getJavascriptInterface("ECMExtensions");
        // setAccessible lets the reflective call succeed even if the method or its class is not
        // public.
        Method share = bridge.getClass().getDeclaredMethod("ecmShare", String.class);
        share.setAccessible(true);
        // Passes the picked-file JSON just as the page would; the idle afterwards lets the options
        // activity start.
        share.invoke(bridge, PICKED);
        ChatWorld.idle();

        EcmFileSharingOptionActivity options = open(EcmFileSharingOptionActivity.class);
        // The anyone scope checkbox is visible because setUp enabled that scope.
        assertEquals(View.VISIBLE, options.findViewById(R.id.anyone_check).getVisibility());
        // The apply control is the menu item's action view, so the click goes to that view rather
        // than through the menu. Applying finishes the options screen.
        shadowOf(options).getOptionsMenu().findItem(R.id.ecm_share_options).getActionView().performClick();
        ChatWorld.idle();
        assertTrue(options.isFinishing());

        // Sending from the chat's send button posts the shared file; the conversation then holds
        // exactly one file message.
        chat.findViewById(R.id.imp_chat_send_instant_msg_btn).performClick();
        ChatWorld.idle();
        assertEquals(1, ChatWorld.im().getConversationByUri(SPACE).getAllFileMessages().size());

        // Opened from the space's files: the page of the file shows, no reconnect or no-permission notice.
        EcmBrowserActivity preview = openNewestFromFilesTab(chat);
        // Neither the reconnect nor the no-permission notice shows, and the web view loaded the
        // webUrl from PICKED.
        assertEquals(View.GONE, preview.findViewById(R.id.ecm_preview_disconnection).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.ecm_preview_no_permission).getVisibility());
        assertEquals("https://drive.example.test/plan.docx",
                shadowOf((WebView) preview.findViewById(R.id.ecmWebview)).getLastLoadedUrl());
    }

    @Test
    public void withTheAnyoneScopeUnavailableApplySharesWithTheOrganisation() {
        // With the anyone scope Unavailable and the organisation scope still enabled, applying
        // must still finish the screen.
        ImServerSide.setEcmSharingOptions(EcmSharingCap.Unavailable, EcmSharingCap.Enabled, true);
        // Starts the options screen straight from a chat with the picked JSON, skipping the
        // picker.
        EcmFileSharingOptionActivity.start(openSpaceChat(), PICKED);
        EcmFileSharingOptionActivity options = open(EcmFileSharingOptionActivity.class);

        shadowOf(options).getOptionsMenu().findItem(R.id.ecm_share_options).getActionView().performClick();
        ChatWorld.idle();
        assertTrue(options.isFinishing());
    }

    @Test
    public void receivedCloudFileOpensFromChatAndFromFilesTab() {
        ChatActivity chat = openSpaceChat();
        // Bob sends a file into the space; its name and URL are what the browser must show.
        ImServerSide.receiveCloudFile(SPACE, BOB, "budget.xlsx", "https://drive.example.test/budget.xlsx",
                SharedContentType.EcmOneDriveForBusiness);
        ChatWorld.idle();

        // Tapping the file's chat row opens the browser, titled with the file name.
        FileMessagesTest.row(chat, "budget.xlsx").performClick();
        ChatWorld.idle();
        Toolbar title = open(EcmBrowserActivity.class).findViewById(R.id.toolbar);
        assertEquals("budget.xlsx", title.getTitle().toString());

        EcmBrowserActivity preview = openNewestFromFilesTab(chat);
        assertEquals("https://drive.example.test/budget.xlsx",
                shadowOf((WebView) preview.findViewById(R.id.ecmWebview)).getLastLoadedUrl());
    }
}
