/*
 * Callback for avatar changes, given the contact URI, file path and a creation-time string.
 */
package com.cisco.jabber.service.contact.delegate;

/**
 * Told when a contact's avatar file changes.
 */
public interface AvatarChangeListener {
    void onAvatarChanged(String buddyUri, String avatarPath, String createTime);
}
