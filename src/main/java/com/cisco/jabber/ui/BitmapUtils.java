package com.cisco.jabber.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;

import java.io.File;

/**
 * Decodes image files at a size bounded by a pixel count.
 */
public final class BitmapUtils {

    /** How a decoded image may be scaled to meet the pixel bound. */
    public interface ScaleProvider {
        enum ScaleType {
            /** Only ever made smaller; an image within the bound keeps its size. */
            DOWNSCALE_ONLY
        }
    }

    private BitmapUtils() {
    }

    /**
     * Decodes the file with at most maxPixels pixels (decoding in power-of-two steps, then scaling
     * the rest of the way). Null when the file is not an image.
     */
    @Nullable
    public static Bitmap decodeBitmap(File file, int maxPixels, ScaleProvider.ScaleType scaleType) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        long pixels = (long) bounds.outWidth * bounds.outHeight;
        int sampleSize = 1;
        while (pixels / ((long) sampleSize * sampleSize * 4) >= maxPixels) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        long decodedPixels = (long) bitmap.getWidth() * bitmap.getHeight();
        if (scaleType == ScaleProvider.ScaleType.DOWNSCALE_ONLY && decodedPixels > maxPixels) {
            double factor = Math.sqrt((double) maxPixels / decodedPixels);
            int width = Math.max(1, (int) (bitmap.getWidth() * factor));
            int height = Math.max(1, (int) (bitmap.getHeight() * factor));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            return scaled;
        }
        return bitmap;
    }
}
