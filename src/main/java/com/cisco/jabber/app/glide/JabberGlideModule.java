/*
 * Sets up the app's Glide instance: request tags are stored under a dedicated view tag id,
 * manifest scanning for older modules is off, and a loader from PreviewFileLoader.Factory lets
 * Glide load a PreviewModel as a ByteBuffer.
 */
package com.cisco.jabber.app.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.target.ViewTarget;
import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.preview.PreviewFileLoader;
import com.cisco.jabber.im.chat.preview.PreviewModel;

import java.nio.ByteBuffer;

public class JabberGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        ViewTarget.setTagId(R.id.glide_tag_id);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // append places this loader after any loaders already registered for the same model and
        // data types.
        registry.append(PreviewModel.class, ByteBuffer.class, new PreviewFileLoader.Factory());
    }
}
