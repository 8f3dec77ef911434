/*
 * Previews an image given by a Uri. launch passes the Uri under the tag_image_uri extra.
 * onMAMCreate reads it back and hides the caption, and onStart loads it into the preview with
 * Glide as a bitmap.
 */
package com.cisco.jabber.im.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.cisco.jabber.contact.ImageOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;

public class PreviewImageUriActivity extends PreviewImgActivity {
    private Uri imageUri;
    /**
     * The extra key here must match the one read in onMAMCreate.
     */
    public static void launch(Context context, Uri imageUri) {
        Intent intent = new Intent(context, PreviewImageUriActivity.class);
        intent.putExtra("tag_image_uri", imageUri);
        context.startActivity(intent);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        binding.captionView.setVisibility(View.GONE);
        imageUri = getIntent().getParcelableExtra("tag_image_uri");
        // A file Uri gives the path that saving and sharing use; any other Uri is shared as it is.
        if (imageUri != null && ContentResolver.SCHEME_FILE.equals(imageUri.getScheme())) {
            filePath = imageUri.getPath();
        } else {
            shareUri = imageUri;
        }
        binding.imagePreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The preview's current drawable serves as the placeholder and the result cross-fades in,
        // so an image already shown stays until a later onStart's reload completes.
        if (imageUri != null && !TextUtils.isEmpty(imageUri.toString())) {
            Glide.with(this)
                    .asBitmap()
                    .load(imageUri)
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .placeholder(binding.imagePreview.getDrawable())
                    .apply(ImageOptions.DEFAULT_OPTIONS)
                    .into(binding.imagePreview);
        }
    }
}
