/*
 * Adds a directory contact to a group from the add-contact screen. setUp sets a server address,
 * account and credentials, starts the system lifecycle and waits for it on the main looper. It
 * then gives the contact list one group holding one entry, plus a directory entry for the address
 * to add. The test types that address, lets delayed work run, presses done, and checks the group,
 * the toast text, the activity result and finishing. tearDown stops the lifecycle, drains the
 * looper and resets the server-side objects and config, so the next test starts from nothing.
 * findText pulls the first text view out of the toast's view.
 */
package app.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.contact.contactsearch.AddContactActivity;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.system.widgets.SearchView;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** C2: adding a contact from the add-contact screen. */
@RunWith(RobolectricTestRunner.class)
public class AddContactFragmentTest {

    @Before
    public void setUp() {
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        SystemServerSide.setServerAddress("localhost");
        SystemServerSide.addAccount("me@example.test", "secret");
        SFHelper.getSystemService().setUserProfileEmailAddress("me@example.test");
        byte[] password = "secret".getBytes();
        // The account is added on the server side first, so these credentials match an existing
        // account when the lifecycle starts on the next line.
        SFHelper.SecureUpdateCredentials("me@example.test", password, password.length, 1000L, false, false);
        JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().startLifeCycle(false);
        // Idling runs the main-looper callbacks posted by the lifecycle start before any contact
        // data is set.
        shadowOf(Looper.getMainLooper()).idle();
        ContactServerSide.setClientUser("me@example.test", "Me Myself");
        ContactServerSide.addContactToList("Team", "ann@example.test");
        ContactServerSide.setContactListLoaded(true);
        // The address exists only in the directory, not in the group, so its later membership can
        // come only from the add.
        ContactServerSide.addDirectoryEntry(new ContactServerSide.DirectoryEntry("dan.add@example.test", "Dan Adder"));
    }

    @After
    public void tearDown() {
        // Order matters: the lifecycle stops first, the looper is drained so its stop callbacks
        // run, and only then are the server objects and config reset.
        SFHelper.getSystemService().getLifeCycle().Stop();
        shadowOf(Looper.getMainLooper()).idle();
        SystemServerSide.reset();
        SFHelper.getConfigService().clear();
        ContactServerSide.reset();
    }

    @Test
    public void typingAnAddressAndPressingDoneAddsTheContactToTheGroup() {
        ActivityController<AddContactActivity> controller = Robolectric.buildActivity(AddContactActivity.class).setup();
        AddContactActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        AddContactFragment fragment = null;
        // The loop keeps the last AddContactFragment found; if none is attached, fragment stays
        // null and the next line fails.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AddContactFragment) {
                fragment = (AddContactFragment) f;
            }
        }
        // The search widget is registered in the fragment's child manager, not the activity's.
        SearchView search = (SearchView) fragment.getChildFragmentManager().findFragmentById(R.id.search_view);
        search.getEditText().setText("dan.add@example.test");
        // Advancing the looper clock by two seconds runs work posted with a delay after the text
        // change, which a plain idle would leave pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Done is the menu item's action view, so the click goes to its done_text child rather
        // than through the menu item.
        View done = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_done).getActionView();
        done.findViewById(R.id.done_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ContactUtils.isInGroup("Team", "dan.add@example.test"));
        TextView toastText = findText(ShadowToast.getLatestToast().getView());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.added_contact_to_list),
                toastText.getText().toString());
        // RESULT_OK together with isFinishing shows the screen reported success to its caller and
        // closed itself.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The activity is torn down here, before tearDown stops the lifecycle.
        controller.pause().stop().destroy();
    }

    private static TextView findText(View view) {
        // Returns the view when it is a text view; otherwise it returns the first child that is,
        // or contains, a text view, searching depth-first, and null when there is none.
        if (view instanceof TextView) {
            return (TextView) view;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView || child instanceof ViewGroup && findText(child) != null) {
                return findText(child);
            }
        }
        return null;
    }
}
