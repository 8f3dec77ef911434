/*
 * Wraps a Contact as chip data. The chip's text comes from the contact's display name. Its icon
 * stays null until loadIcon's asynchronous avatar callback stores a bitmap and notifies the
 * caller. Validity depends on whether a missing contact is allowed. Equality and hashing use only
 * the contact URI, so hash-based collections hold one chip per URI.
 */
package com.cisco.jabber.im.startchat.chip;

import android.graphics.Bitmap;

import com.cisco.jabber.contact.AvatarBitmapTarget;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;

import app.contacts2.ChipData;

public class ContactChip implements ChipData
{
    private Contact contact;
    private Bitmap icon;
    /**
     * Read only by isValid, and only when contact is null.
     */
    private boolean allowNull;
    private int mode;

    /**
     * Defaults to mode 0 and allowNull true, so a chip built with a null contact counts as valid.
     */
    public ContactChip( Contact contact )
    {
        this( contact, true );
    }

    public ContactChip( Contact contact, boolean allowNull )
    {
        this( contact, 0, allowNull );
    }

    public ContactChip( Contact contact, int mode, boolean allowNull )
    {
        this.contact = contact;
        this.mode = mode;
        this.allowNull = allowNull;
    }

    public interface IconLoadListener
    {
        void onIconLoaded( ContactChip contactChip );
    }

    /**
     * The bitmap is stored before the listener runs, so getIcon already returns it inside
     * onIconLoaded; the listener gets this chip so the caller can redraw it.
     */
    public void loadIcon( IconLoadListener listener )
    {
        AvatarLoader.loadAvatarIntoCallback( ContactUtils.getContactKey( contact ), new AvatarBitmapTarget()
        {
            @Override public void onBitmapLoaded( Bitmap bitmap )
            {
                ContactChip.this.icon = bitmap;
                listener.onIconLoaded( ContactChip.this );
            }
        } );
    }

    public Contact getContact()
    {
        return contact;
    }

    public String getUri()
    {
        return contact.getUri();
    }

    @Override public String getText()
    {
        return contact.getDisplayName();
    }

    @Override public Bitmap getIcon()
    {
        return icon;
    }

    @Override public boolean isValid()
    {
        // A non-null contact is always valid; a null contact is valid only when allowNull was
        // passed as true.
        return contact == null ? allowNull : true;
    }

    @Override public boolean equals( Object o )
    {
        // Two chips with the same URI are equal even when their icon, mode or allowNull differ,
        // which keeps this consistent with hashCode below.
        return o instanceof ContactChip && ( (ContactChip) o ).getUri().equals( getUri() );
    }

    @Override public int hashCode()
    {
        return getUri().hashCode();
    }
}
