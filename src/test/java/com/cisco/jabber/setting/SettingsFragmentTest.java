/*
 * Tests the settings list opened from the home screen's drawer and the child screens its rows
 * open. Every row must show a title, the privacy screen's biometric switch goes through
 * BiometricAuthActivity, the display screen's phone contacts switch writes the contact list into
 * the phone's address book, and the custom tab screen lists saved tabs. setUp loads two contacts
 * into a Team list and signs in; tearDown turns biometrics off and signs out. openSettingsList,
 * row and openRow are static and package-visible so other tests can reuse the same path from the
 * drawer to a started child screen.
 */
package com.cisco.jabber.setting;

import static com.cisco.jabber.im.startchat.StartChatActivityTest.nextStarted;
import static com.cisco.jabber.setting.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.HomeActivity2Test;
import com.cisco.jabber.app.biometric.BiometricAuthActivity;
import com.cisco.jabber.app.biometric.BiometricDelegate;
import com.cisco.jabber.app.menu.BrowserPluginManager;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.widget.SwitchCompatView;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/** The settings list that the drawer's Settings row opens, and the screens of its rows (O1, C9, custom tabs). */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Before
    public void setUp() {
        ContactServerSide.addContactToList("Team", "ann@example.test");
        ContactServerSide.addContactToList("Team", "bob@example.test");
        ContactServerSide.setContactListLoaded(true);
        SignedInUser.signIn();
    }

    @After
    public void tearDown() {
        BiometricDelegate.getInstance().setBiometricEnabled(false);
        SignedInUser.signOut();
    }

    /** Home, its drawer's Settings row, and the settings list laid out on a tall screen. */
    static RecyclerView openSettingsList() {
        HomeActivity2 home = HomeActivity2Test.openHome();
        HomeActivity2Test.tapDrawerRow(home, home.getString(R.string.settings));
        RecyclerView list = home.findViewById(R.id.settings_list);
        // measure(0, 0) passes UNSPECIFIED specs, so the list takes the size it wants; layout then
        // gives it 1000 by 4000 pixels so the rows are attached as children.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** The row of the settings list that shows this title. */
    static View row(RecyclerView list, int title) {
        String text = list.getContext().getString(title);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowTitle = list.getChildAt(i).findViewById(R.id.title);
            // Rows whose title is hidden are skipped; contentEquals compares the title text
            // character by character, so styling spans do not matter.
            if (rowTitle != null && rowTitle.isShown() && text.contentEquals(rowTitle.getText())) {
                return list.getChildAt(i);
            }
        }
        // Unlike rowTitled in the bridge test, a missing row fails here, with its title in the
        // message.
        throw new AssertionError("no settings row " + text);
    }

    /** Taps the settings row with this title and returns the screen it opens, started. */
    static ActivityController<SettingChildActivity> openRow(RecyclerView list, int title) {
        row(list, title).performClick();
        // The tap is expected to start SettingChildActivity; the intent is looked up by that
        // class.
        Intent started = nextStarted(SettingChildActivity.class);
        assertNotNull("the row opened nothing", started);
        // setup runs the activity through create, start and resume, so callers get a controller
        // for a resumed screen and can drive later lifecycle steps such as pause.
        return Robolectric.buildActivity(SettingChildActivity.class, started).setup();
    }

    @Test
    public void rowsShowTheirTitlesAndPrivacyTurnsOnBiometricSignIn() {
        ShadowBiometricManager biometrics =
                Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // The shadow biometric manager reports that authentication is possible before the settings
        // list opens.
        biometrics.setCanAuthenticate(true);
        RecyclerView list = openSettingsList();
        // With 4000 pixels of height every adapter item is bound, so the child count must equal
        // the item count.
        assertEquals(list.getAdapter().getItemCount(), list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            assertTrue("row " + i + " shows its title", title.isShown() && title.getText().length() > 0);
        }

        SettingChildActivity privacy = openRow(list, R.string.setting_privacy).get();
        SwitchCompatView biometricSwitch = privacy.findViewById(R.id.settings_fingerprint_switch);
        assertFalse(biometricSwitch.isChecked());
        biometricSwitch.performClick();
        Intent enrol = shadowOf(privacy).getNextStartedActivity();
        assertEquals(BiometricAuthActivity.class.getName(), enrol.getComponent().getClassName());
        // Delivering RESULT_OK for the enrolment intent must leave the switch checked.
        shadowOf(privacy).receiveResult(enrol, Activity.RESULT_OK, null);
        assertTrue(biometricSwitch.isChecked());
    }

    /** The phone's address book, as far as the sync writes it: the raw contacts put into it, by source id. */
    public static class AddressBook extends ContentProvider {
        /**
         * Copy-on-write because inserts come from the sync thread while the test thread reads the
         * size.
         */
        final List<String> rawContacts = new CopyOnWriteArrayList<>();
        private final AtomicLong nextId = new AtomicLong(1);

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only inserts whose path matches the raw contacts URI are recorded; other inserts are
            // accepted but not kept.
            if (ContactsContract.RawContacts.CONTENT_URI.getPath().equals(uri.getPath())) {
                rawContacts.add(values.getAsString(ContactsContract.RawContacts.SOURCE_ID));
            }
            // Every insert gets a fresh id starting at 1, so the returned URIs differ, e.g. the
            // first two end in /1 and /2.
            return ContentUris.withAppendedId(uri, nextId.getAndIncrement());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void displaysPhoneContactsSwitchPutsTheContactsIntoThePhonesAddressBook() {
        // setupContentProvider creates the provider and registers it for the contacts authority,
        // so the app's content resolver calls on that authority reach it.
        AddressBook addressBook = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // A user who had turned phone contacts off.
        JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().setShowContactInNative(false);
        ActivityController<SettingChildActivity> display = openRow(openSettingsList(), R.string.settings_display);
        SwitchCompatView phoneContacts = display.get().findViewById(R.id.switch_native_contact);
        assertFalse(phoneContacts.isChecked());

        // The choice applies as the screen is left.
        phoneContacts.performClick();
        display.pause();
        // The sync thread sets up the app's account first; the sync follows half a second later.
        shadowOf(JcfServiceManager.getInstance().getContactManager().getRefreshDelegate().getLooper()).idle();
        // The delayed sync only falls due once the main looper's clock moves; idleFor moves it
        // exactly 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Two raw contacts are expected, one for each contact added to the Team list in setUp.
        waitFor(() -> addressBook.rawContacts.size() == 2);

        // Compared as sets, so the order in which the sync inserts them does not matter.
        assertEquals(Set.of("ann@example.test", "bob@example.test"), Set.copyOf(addressBook.rawContacts));
    }

    @Test
    public void customTabsListsTheSavedTabs() {
        // Tabs are added in this order, and the list must show them in the same order.
        BrowserPluginManager.getInstance().addTab("Wiki", "https://wiki.example.test");
        BrowserPluginManager.getInstance().addTab("Docs", "https://docs.example.test");

        SettingChildActivity tabs = openRow(openSettingsList(), R.string.custom_tab).get();
        RecyclerView tabList = tabs.findViewById(R.id.browser_plugin_list_view);
        // As with the settings list, the tab list is measured and laid out by hand so its rows
        // exist as children.
        tabList.measure(0, 0);
        tabList.layout(0, 0, 1000, 2000);

        assertEquals(2, tabList.getChildCount());
        assertEquals("Wiki", ((TextView) tabList.getChildAt(0).findViewById(R.id.browser_plugin_title)).getText().toString());
        assertEquals("Docs", ((TextView) tabList.getChildAt(1).findViewById(R.id.browser_plugin_title)).getText().toString());
    }
}
