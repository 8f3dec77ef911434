/*
 * Holds one shared Glide RequestOptions with DiskCacheStrategy.NONE, so requests that use it skip
 * the disk cache; the private constructor prevents instances.
 */
package com.cisco.jabber.contact;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide options for showing a local picture full size. The file is already on the device, so it
 * is not copied into the disk cache again.
 */
public final class ImageOptions {
    public static final RequestOptions DEFAULT_OPTIONS =
            new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE);

    private ImageOptions() {
    }
}
