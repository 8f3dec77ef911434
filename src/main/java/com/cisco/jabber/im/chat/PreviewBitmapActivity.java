/*
 * Preview screen that shows a still image in the inherited image view, fitted to the centre, and
 * loads the inherited filePath into it with Glide.
 */
package com.cisco.jabber.im.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cisco.jabber.contact.ImageOptions;

/**
 * Shows the still image at the "filepath" extra.
 */
public class PreviewBitmapActivity extends PreviewImgActivity {

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        binding.imagePreview.setVisibility(View.VISIBLE);
        binding.imagePreview.setOnClickListener(this);
        binding.imagePreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Loading in onStart repeats it each time the screen becomes visible; a null or empty path
        // leaves the view without an image.
        if (!TextUtils.isEmpty(filePath)) {
            Glide.with(this)
                    .asBitmap()
                    .apply(ImageOptions.DEFAULT_OPTIONS)
                    .load(filePath)
                    .into(binding.imagePreview);
        }
    }
}
