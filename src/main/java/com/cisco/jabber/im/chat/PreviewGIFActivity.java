/*
 * Loads the activity's file path as an animated GIF with Glide into the preview image. The preview
 * is made visible, centred inside its view, and sends its clicks to this activity.
 */
package com.cisco.jabber.im.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.cisco.jabber.contact.ImageOptions;
import com.bumptech.glide.Glide;

/**
 * Shows an image marked as GIF.
 */
public class PreviewGIFActivity extends PreviewImgActivity {

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        binding.imagePreview.setVisibility(View.VISIBLE);
        binding.imagePreview.setOnClickListener(this);
        binding.imagePreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The load is repeated on every onStart and is skipped when no file path is set.
        if (!TextUtils.isEmpty(filePath)) {
            Glide.with(this)
                    .asGif()
                    .apply(ImageOptions.DEFAULT_OPTIONS)
                    .load(filePath)
                    .into(binding.imagePreview);
        }
    }
}
