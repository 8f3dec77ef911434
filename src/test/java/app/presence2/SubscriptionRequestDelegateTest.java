/*
 * Exercises the presence-subscription delegate under different server policies. signInWithPolicy
 * sets the policy key if one is given, signs in through the lifecycle and then registers a
 * listener. The listener records each callback as a string in events, so tests can compare the
 * exact order of notifications. Server-side subscriptionRequest calls feed requests in; tests
 * check the pending list, the counts and the events, and one drives the request screen through a
 * recreate. tearDown removes the listener from the shared delegate before stopping the lifecycle
 * and resetting the server objects and config.
 */
package app.presence2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.contactrequest.ContactRequestActivity;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.service.JcfServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** C8: answering other users' requests to see the user's presence. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionRequestDelegateTest {
    /**
     * Holds one string per callback, in arrival order; JUnit makes a new test instance per test,
     * so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private final SubscriptionRequestListener listener = new SubscriptionRequestListener() {
        @Override
        public void onSubscriptionRequested(Contact contact) {
            events.add("requested " + contact.getUri());
        }

        @Override
        public void onRequestResolved(Contact contact) {
            events.add("resolved " + contact.getUri());
        }

        @Override
        public void onPendingCountChanged(int nPendingRequests) {
            events.add("pending " + nPendingRequests);
        }
    };

    private SubscriptionRequestDelegate signInWithPolicy(String policy) {
        // With null the policy key is left unset, which covers the default behaviour.
        if (policy != null) {
            SystemServerSide.setServerConfig("Contact_List_Request", policy);
        }
        SystemServerSide.setServerAddress("localhost");
        SystemServerSide.addAccount("me@example.test", "secret");
        SFHelper.getSystemService().setUserProfileEmailAddress("me@example.test");
        byte[] password = "secret".getBytes();
        SFHelper.SecureUpdateCredentials("me@example.test", password, password.length, 1000L, false, false);
        JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().startLifeCycle(false);
        shadowOf(Looper.getMainLooper()).idle();
        ContactServerSide.setClientUser("me@example.test", "Me Myself");
        // The listener is added only after sign-in, so callbacks fired during sign-in are never
        // recorded.
        SubscriptionRequestDelegate delegate = JcfServiceManager.getInstance().getPresenceService().getPresenceNotifier();
        delegate.addListener(listener);
        return delegate;
    }

    @After
    public void tearDown() {
        // The delegate comes from a shared manager, so this listener is removed before the next
        // test registers its own.
        JcfServiceManager.getInstance().getPresenceService().getPresenceNotifier().removeListener(listener);
        SFHelper.getSystemService().getLifeCycle().Stop();
        shadowOf(Looper.getMainLooper()).idle();
        SystemServerSide.reset();
        SFHelper.getConfigService().clear();
        ContactServerSide.reset();
    }

    @Test
    public void acceptingAPromptedRequestResolvesIt() {
        SubscriptionRequestDelegate delegate = signInWithPolicy("PromptAll");

        ContactServerSide.subscriptionRequest("bob@other.test");
        // The same address is requested twice; the single pending entry and the single "requested"
        // event expected below show that the duplicate does not queue again.
        ContactServerSide.subscriptionRequest("bob@other.test");
        assertEquals(List.of("bob@other.test"), delegate.getPendingRequests());
        // The "requested" event comes before the count change, and the count is reported as 1.
        assertEquals(List.of("requested bob@other.test", "pending 1"), events);

        // FindExistingContactByUri returns the contact already created for the request rather than
        // making a new one.
        delegate.allowRequest(SFHelper.getContactService().FindExistingContactByUri("bob@other.test"));

        assertEquals(0, delegate.getPendingCount());
        // Allowing the request appends "resolved" and then "pending 0" after the two earlier
        // events.
        assertEquals(List.of("requested bob@other.test", "pending 1", "resolved bob@other.test", "pending 0"), events);
    }

    @Test
    public void acceptAndAddStillResolvesTheRequestWhenTheScreenTurnsWhileAdding() {
        SubscriptionRequestDelegate delegate = signInWithPolicy("PromptAll");
        ContactServerSide.subscriptionRequest("bob@other.test");
        // The request screen is built after the request arrives, so it opens with one request to
        // act on.
        ActivityController<ContactRequestActivity> controller = Robolectric.buildActivity(ContactRequestActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        controller.get().findViewById(R.id.contact_request_bt_accept_and_add).performClick();
        // Accept-and-add starts an activity for result, and its intent is kept so the result can
        // be delivered after the recreate.
        Intent add = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // recreate replaces the activity the way a configuration change does; the result then goes
        // to the new instance, and the pending count must still reach zero.
        controller.recreate();
        shadowOf(controller.get()).receiveResult(add, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, delegate.getPendingCount());
    }

    @Test
    public void withNoPolicySetRequestsAreAcceptedWithoutAsking() {
        SubscriptionRequestDelegate delegate = signInWithPolicy(null);

        // Without a policy the request is neither queued nor reported, so the count stays 0 and no
        // event is recorded.
        ContactServerSide.subscriptionRequest("bob@other.test");

        assertEquals(0, delegate.getPendingCount());
        assertTrue(events.isEmpty());
    }

    @Test
    public void internalPolicyAsksOnlyAboutOutsiders() {
        SubscriptionRequestDelegate delegate = signInWithPolicy("AutoAcceptInternal");

        // The first address shares the signed-in user's domain and is not queued; only the one
        // from the other domain waits for an answer.
        ContactServerSide.subscriptionRequest("ann@example.test");
        ContactServerSide.subscriptionRequest("bob@other.test");

        assertEquals(List.of("bob@other.test"), delegate.getPendingRequests());
    }
}
