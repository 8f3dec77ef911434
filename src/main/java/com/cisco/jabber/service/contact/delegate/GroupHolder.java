/*
 * One callback without arguments; an implementer reads the favourites again itself.
 */
package com.cisco.jabber.service.contact.delegate;

/**
 * Told by FavouriteListManager when the favourites change.
 */
public interface GroupHolder {
    void onFavouritesUpdated();
}
