/*
 * Shows a contact's avatar full size and closes with the shared-element transition when the image
 * is tapped. start passes the contact key in contact_2_profile together with avatar transition
 * options. onStart registers for photo updates and loads the cached avatar file, falling back to
 * AvatarLoader, and onStop unregisters. Photo updates for other contacts are ignored.
 */
package com.cisco.jabber.contact.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseJabberActivity;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.contact.LastModifiedKey;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.system.widgets.AvatarImageView;
import com.cisco.jabber.utils.ActivityTransitionUtil;

import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;
import com.cisco.jabber.contact.ImageOptions;
import com.bumptech.glide.Glide;

import java.io.File;

public class ViewAvatarActivity extends BaseJabberActivity implements ContactPhotoListener, View.OnClickListener {
    /**
     * Read from the intent and compared with each photo callback to pick out this contact's
     * updates.
     */
    private String contactUri;
    private AvatarImageView avatarView;

    public static void start(Activity activity, String contactUri, View v) {
        Intent i = new Intent(activity, ViewAvatarActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("contact_2_profile", contactUri);
        ContextCompat.startActivity(activity, i,
                ActivityTransitionUtil.makeAvatarTransitionOptions(activity, v).toBundle());

    }

    @Override
    public void onPhotoRetrieved(final String contactUri, final String path) {
        // Only updates for this contact reload the image; TextUtils.equals also treats two nulls
        // as equal.
        if (TextUtils.equals(contactUri, this.contactUri)) {
            // The file's modification time serves as the Glide signature, so a new photo saved at
            // the same path is loaded again instead of coming from the cache; File.lastModified
            // returns 0 for a missing file.
            long lastModified = new File(path).lastModified();
            Glide.with(this)
                    .asDrawable()
                    .load(path)
                    .signature(new LastModifiedKey(lastModified))
                    .apply(ImageOptions.DEFAULT_OPTIONS)
                    .into(avatarView);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.profile_avatar) {
            supportFinishAfterTransition();
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setContentView(R.layout.activity_view_avatar);
        avatarView = (AvatarImageView) findViewById(R.id.profile_avatar);
        avatarView.setOnClickListener(this);
        avatarView.setClipToOutline(false);
        contactUri = getIntent().getStringExtra("contact_2_profile");
        Contact c = ContactUtils.findContact(contactUri);
        // An unknown contact leaves the default title in place.
        if (c != null)
            setTitle(c.getDisplayName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added in onStart and removed in onStop, so photo updates are handled only while the
        // activity is started.
        JcfServiceManager.getInstance().getContactManager().getContactPhotoManager().addPhotoListener(this);
        Contact c = ContactUtils.findContact(contactUri);
        String avatarPath = AvatarLoader.getCachedAvatarPath(c);
        if (!TextUtils.isEmpty(avatarPath)) {
            long lastModified = new File(avatarPath).lastModified();
            Glide.with(this)
                    .asDrawable()
                    .load(avatarPath)
                    .signature(new LastModifiedKey(lastModified))
                    .apply(ImageOptions.DEFAULT_OPTIONS)
                    .into(avatarView);
        } else {
            AvatarLoader.loadContactAvatar(avatarView, c);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        JcfServiceManager.getInstance().getContactManager().getContactPhotoManager().removePhotoListener(this);
    }
}
