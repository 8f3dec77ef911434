/*
 * A Glide bitmap target with a fixed square size equal to the list avatar width; it passes each
 * loaded bitmap to the subclass through onBitmapLoaded.
 */
package com.cisco.jabber.contact;

import android.graphics.Bitmap;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public abstract class AvatarBitmapTarget extends SimpleTarget<Bitmap> {
    public AvatarBitmapTarget() {
        // Width and height both use list_avatar_width, so the request size is square.
        super(JabberApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.list_avatar_width),
                JabberApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.list_avatar_width));
    }

    @Override
    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        onBitmapLoaded(bitmap);
    }

    public abstract void onBitmapLoaded(Bitmap bitmap);
}
