/*
 * Decodes images from a file path or a byte array at a resolution reduced for a BitmapType. Each
 * decode makes two passes: a bounds-only decode fills outWidth/outHeight, setSampleSize turns
 * those into inSampleSize, then the real decode runs on the same Options. AVATAR bitmaps that are
 * not square are centre-cropped to a square. File decodes are then rotated by their EXIF
 * orientation, while byte decodes are re-encoded as JPEG at quality 30. OutOfMemoryError during a
 * decode gives null or an empty array instead of propagating.
 */
package com.cisco.jabber.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.SparseIntArray;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class BitmapDecoder {
    /**
     * Chooses the target size and pixel budget passed to computeSampleSize in setSampleSize; NONE
     * requests no downscaling.
     */
    public enum BitmapType{
        NONE,
        AVATAR,
        THUMBNAIL,
        PREVIEW,
        TRANSFER_THUMBNAIL,
        COMPRESS,
        SENDPREVIEW
    }

    /**
     * Maps EXIF orientation codes to clockwise rotation degrees; flip and transpose codes are
     * absent.
     */
    private static final SparseIntArray orientationDegrees = new SparseIntArray();

    static {
        orientationDegrees.put(ExifInterface.ORIENTATION_ROTATE_90, 90);
        orientationDegrees.put(ExifInterface.ORIENTATION_ROTATE_180, 180);
        orientationDegrees.put(ExifInterface.ORIENTATION_ROTATE_270, 270);
    }

    /**
     * candidateW is the smallest factor that fits w*h within maxPixels, and candidateH is the
     * largest factor that keeps both sides at or above targetSize; when both limits are given the
     * larger of the two wins. E.g. 4000x3000 for AVATAR: candidateW = ceil(sqrt(12000000/262144))
     * = 7 and candidateH = min(7, 5) = 5, so the result is 7.
     */
    private static int computeScale(BitmapFactory.Options options,
                             int targetSize, int maxPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int candidateW = maxPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxPixels));
        int candidateH = targetSize == -1 ? 128 : (int) Math.min(
                Math.floor(w / targetSize), Math.floor(h / targetSize));
        if (candidateH < candidateW) {
            return candidateW;
        } else if (maxPixels == -1 && targetSize == -1) {
            // With both limits at -1, the placeholder 128 for candidateH is ignored and no scaling
            // is applied.
            return 1;
        } else if (targetSize == -1) {
            return candidateW;
        } else {
            return candidateH;
        }
    }

    private static int computeSampleSize(BitmapFactory.Options options,
                                  int targetSize,
                                  int maxPixels) {
        int scale = computeScale(options, targetSize, maxPixels);

        // round up to the next power of two, or to a multiple of 8 above 8
        int roundedScale;
        if (scale <= 8) {
            roundedScale = 1;
            while (roundedScale < scale) {
                roundedScale <<= 1;
            }
        } else {
            // E.g. 7 rounds to 8, 13 to 16 and 17 to 24; a scale of 0, from an image smaller than
            // the target, rounds to 1.
            roundedScale = (scale + 7) / 8 * 8;
        }

        return roundedScale;
    }

    @Nullable
    public static Bitmap decodeFile(String path,
                                    BitmapType bitmapType) {
        // Null when decoding fails or memory runs out during decode or rotation.
        return applyExifRotation(decodeSampledFile(path, bitmapType), path);
    }

    /* Compress a raw image byte array as needed and convert to presentable
       compressed data. */
    public static byte[] decodeAndCompressBytes(byte[] raw,
                                                int lengthInBytes,
                                                BitmapType bitmapType) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, lengthInBytes, options);
        // Must run between the two decode passes, while outWidth/outHeight hold the bounds just
        // read.
        setSampleSize(bitmapType, options);
        options.inJustDecodeBounds = false;

        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0,
                                                          lengthInBytes,
                                                          options);
            if (null != bitmap &&
                bitmapType == BitmapType.AVATAR &&
                bitmap.getWidth() != bitmap.getHeight()) {
                final Bitmap croppedBitmap = cropToSquare(bitmapType, bitmap);
                bitmap.recycle();
                bitmap = croppedBitmap;
            }

            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
                return stream.toByteArray();
            }

            // An empty array, not null, signals that the bytes could not be decoded.
            return new byte[0];

        } catch (OutOfMemoryError e) {
            return new byte[0];
        }
    }

    private static void setSampleSize(BitmapType bitmapType, BitmapFactory.Options options) {
        switch (bitmapType) {
            case AVATAR:
                options.inSampleSize = BitmapDecoder.computeSampleSize(options, 512, 512 * 512);
                break;
            case THUMBNAIL:
                options.inSampleSize = BitmapDecoder.computeSampleSize(options, 512, 512 * 512);
                break;
            case PREVIEW:
                options.inSampleSize = BitmapDecoder.computeSampleSize(options, 600, 800 * 1200);
                break;
            case SENDPREVIEW:
                options.inSampleSize = BitmapDecoder.computeSampleSize(options, 600, 2000000);
                break;
            case TRANSFER_THUMBNAIL:
                options.inSampleSize = BitmapDecoder.computeSampleSize(options, 100, 130 * 100);
                break;
            case COMPRESS:
                options.inSampleSize = BitmapDecoder.computeSampleSize(options, 1200, 2400 * 1600);
                break;
            case NONE:
            default:
                options.inSampleSize = BitmapDecoder.computeSampleSize(options, -1, -1);
                break;
        }
    }

    private static Bitmap decodeSampledFile(String path,
                                     BitmapType bitmapType) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        setSampleSize(bitmapType, options);
        options.inJustDecodeBounds = false;

        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (null != bitmap &&
                bitmapType == BitmapType.AVATAR &&
                bitmap.getWidth() != bitmap.getHeight()) {
                final Bitmap croppedBitmap = cropToSquare(bitmapType, bitmap);
                bitmap.recycle();
                bitmap = croppedBitmap;
            }
            return bitmap;

        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private static Bitmap applyExifRotation(Bitmap bitmap, String path) {
        if (bitmap != null) {
            Integer degrees = null;

            try {
                ExifInterface exifReader = new ExifInterface(path);
                int exifOrientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                                                 ExifInterface.ORIENTATION_NORMAL);
                // SparseIntArray.get returns 0 for codes not in the map, so degrees stays null
                // only when the EXIF read throws; other codes take the rotation path with 0
                // degrees.
                degrees = orientationDegrees.get(exifOrientation);
            } catch(IOException cannotRead) {
            }
            if (degrees != null) {
                try {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degrees);

                    Bitmap rotated = Bitmap.createBitmap(
                            bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                    // createBitmap can return the source itself, and recycling it in that case
                    // would invalidate the returned bitmap.
                    if (rotated != bitmap) {
                        bitmap.recycle();
                    }

                    return rotated;

                } catch (OutOfMemoryError e) {
                    return null;
                }
            }
        }

        return bitmap;
    }

    /**
     * Cuts the centred square of side min(width, height) from an AVATAR bitmap, e.g. 500x375 gives
     * x offset 62 and a 375x375 result; other types and already-square bitmaps come back
     * unchanged.
     */
    private static Bitmap cropToSquare(BitmapType bitmapType, Bitmap bitmap) {
        Bitmap output = bitmap;
        if (bitmapType == BitmapType.AVATAR && null != bitmap) {
            final int bitmapWidth = bitmap.getWidth();
            final int bitmapHeight = bitmap.getHeight();

            if (bitmapWidth > bitmapHeight) {
                // landscape
                final int xOffset = (bitmapWidth - bitmapHeight) / 2;
                output = Bitmap.createBitmap(bitmap,
                        xOffset,
                        0,
                        bitmapHeight,
                        bitmapHeight);
            } else if (bitmapWidth < bitmapHeight) {
                // portrait
                final int yOffset = (bitmapHeight - bitmapWidth) / 2;
                output = Bitmap.createBitmap(bitmap,
                        0,
                        yOffset,
                        bitmapWidth,
                        bitmapWidth);
            }
        }

        return output;
    }
}
