package com.cisco.jabber.service.contact.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.service.JcfServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** C7: managing favourites (and the "add to favourites" choice of adding a contact). */
@RunWith(RobolectricTestRunner.class)
public class FavouriteListManagerTest {
    private FavouriteListManager favourites;

    @Before
    public void setUp() {
        ContactServerSide.setClientUser("me@example.test", "Me Myself");
        ContactServerSide.addContactToList("Team", "ann@example.test");
        ContactServerSide.addContactToList("Team", "bob@example.test");
        ContactServerSide.setContactListLoaded(true);
        favourites = JcfServiceManager.getInstance().getContactServices().getFavouriteListManager();
    }

    @After
    public void tearDown() {
        ContactServerSide.reset();
    }

    private static List<String> uris(List<Contact> contacts) {
        List<String> uris = new ArrayList<>();
        for (Contact contact : contacts) {
            uris.add(contact.getUri());
        }
        return uris;
    }

    private static ContactVector vectorOf(String uri) {
        ContactVector vector = new ContactVector();
        vector.add(JcfServiceManager.getInstance().getContactServices().getBuddyListContactDelegate().findContact(uri));
        return vector;
    }

    @Test
    public void addingAndRemovingFavouritesChangesTheList() {
        favourites.addContactsToFavourites(vectorOf("ann@example.test"));
        assertEquals(List.of("ann@example.test"), uris(favourites.getFavouriteContacts()));
        assertTrue(favourites.isFavouriteUri("ann@example.test"));

        favourites.removeContactsFromFavourites(vectorOf("ann@example.test"));

        assertTrue(favourites.getFavouriteContacts().isEmpty());
    }

    @Test
    public void aContactNotInTheListIsQueuedUntilTheNextCheck() {
        favourites.addPendingContactByUri("zoe.fav@example.test");
        assertFalse(favourites.isFavouriteUri("zoe.fav@example.test"));

        favourites.checkFavouriteList();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(favourites.isFavouriteUri("zoe.fav@example.test"));
    }
}
