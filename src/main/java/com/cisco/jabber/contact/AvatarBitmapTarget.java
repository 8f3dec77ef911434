package com.cisco.jabber.contact;

import android.graphics.Bitmap;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;

import target.SizedBitmapTarget;
import transition.ImageTransition;

/**
 * Square target for list avatars: the width dimension is used for both sides.
 */
public abstract class AvatarBitmapTarget extends SizedBitmapTarget<Bitmap> {
    public AvatarBitmapTarget() {
        super(JabberApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.list_avatar_width),
                JabberApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.list_avatar_width));
    }

    @Override
    public void onResourceReady(Bitmap bitmap, ImageTransition<? super Bitmap> transition) {
        // Subclasses receive only the bitmap; the transition is dropped.
        onBitmapLoaded(bitmap);
    }

    public abstract void onBitmapLoaded(Bitmap bitmap);
}
