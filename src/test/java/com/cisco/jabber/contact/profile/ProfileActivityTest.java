/*
 * Drives ProfileActivity under Robolectric against the contact and system server-side doubles: a
 * signed-in cloud user with one contact, ann, in the Team group. Each test builds the activity
 * from an intent that carries a contact key in the contact_2_profile extra, then clicks views or
 * menu items. After each step it drains the main looper, so posted work has finished before the
 * assertions. tearDown signs the user out, so the next test's setUp can sign in again from
 * scratch.
 */
package com.cisco.jabber.contact.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.JabberLauncherTest;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.setting.SignedInUser;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** C5 and C6: acting on a contact from his profile, and editing my own profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Before
    public void setUp() throws Exception {
        // Registers a MAMUserInfo whose lambda returns the managed user's address, the same
        // address signIn uses below.
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        // ann goes into Team before the list is marked loaded. The first test later checks that
        // removing her takes her out of this group.
        ContactServerSide.addContactToList("Team", "ann@example.test");
        ContactServerSide.setContactListLoaded(true);
        ContactServerSide.setClientUser("user@example.test", "Alice");
        // A cloud account, whose users may edit their own profile.
        SystemServerSide.setLoginAuthenticatorId(1201L);
        // Signs in only after the server-side doubles hold the contact list, the client user and
        // the authenticator id.
        JabberLauncherTest.signIn("user@example.test", "secret");
    }

    @After
    public void tearDown() {
        SignedInUser.signOut();
    }

    /** The intent the contact list and the drawer start the profile with. */
    private static Intent profileOf(String key) {
        // Builds an explicit intent for ProfileActivity carrying the key as the contact_2_profile
        // extra. Callers pass either a key obtained from ContactUtils or one that names no
        // contact.
        return new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("contact_2_profile", key);
    }

    @Test
    public void theStarMakesAFavouriteAndUndoesItAndRemoveTakesTheContactOffTheList() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                profileOf(ContactUtils.getContactKey(ContactUtils.findContact("ann@example.test")))).setup().get();
        // setup() runs create through resume. Idling the main looper then runs what the activity
        // posted, so the star's visibility reflects the loaded contact.
        shadowOf(Looper.getMainLooper()).idle();
        View star = profile.findViewById(R.id.toolbar_favorite_star);
        assertEquals(View.VISIBLE, star.getVisibility());

        // The first click makes ann a favourite: the favourite list manager reports her URI and
        // the star is activated. The add-account view stays gone because she is still on the list.
        star.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(JcfServiceManager.getInstance().getContactManager().getFavouriteListManager().isFavouriteUri("ann@example.test"));
        assertTrue(star.isActivated());
        assertEquals(View.GONE, profile.findViewById(R.id.add_account).getVisibility());

        // A second click undoes the favourite, so the star toggles both the favourite list entry
        // and its own activated state.
        star.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(JcfServiceManager.getInstance().getContactManager().getFavouriteListManager().isFavouriteUri("ann@example.test"));
        assertFalse(star.isActivated());

        // Remove asks for confirmation first. Clicking the positive button of the latest
        // AlertDialog confirms it, after which ann is no longer in Team and the add-account view
        // becomes visible.
        profile.findViewById(R.id.delete_account).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ContactUtils.isInGroup("Team", "ann@example.test"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.add_account).getVisibility());
    }

    @Test
    public void aProfileWithoutAContactTellsSoAndCloses() {
        // Only create and start are run. With a key that finds no contact, the activity finishes
        // itself and shows exactly one toast.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileOf(""))
                .create().start().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(profile.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void myProfileOpensFromTheDrawerAndSavesMyEdits() {
        // Opens the home screen, taps the user's own avatar and takes the intent that tap started.
        // The profile is therefore launched with the app's own intent rather than one built by
        // profileOf.
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.self_avatar).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The edit item is visible because setUp used the cloud authenticator id. Clicking it
        // turns the info list into edit fields.
        assertTrue(shadowOf(profile).getOptionsMenu().findItem(R.id.profile_menu_edit).isVisible());
        assertTrue(shadowOf(profile).clickMenuItem(R.id.profile_menu_edit));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup fields = profile.findViewById(R.id.profile_infos_list);
        // The first row of the info list is the row used as the display-name field.
        EditText name = fields.getChildAt(0).findViewById(R.id.edit_profile_item_text);
        name.setText("Alice Cooper");
        // Done is an action view inside the menu item, so the click goes to its done_text child
        // rather than to the menu item. The saved name then appears on the current contact.
        shadowOf(profile).getOptionsMenu().findItem(R.id.menu_done).getActionView().findViewById(R.id.done_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Alice Cooper", ContactUtils.getCurrentContact().getDisplayName());
    }
}
