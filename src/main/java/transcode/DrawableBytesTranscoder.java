package transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * An {@link ResourceTranscoder} that converts Drawables
 * into byte arrays. If the Drawable is an instance of
 * {@link android.graphics.drawable.BitmapDrawable} then
 * the given bitmap transcoder is used. If the Drawable is an instance of {@link GifDrawable}
 * the given gif transcoder is used. If the Drawable is
 * neither, null is returned.
 */
public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
  private final BitmapPool bitmapPool;
  private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
  private final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;

  public DrawableBytesTranscoder(@NonNull BitmapPool bitmapPool, @NonNull ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
                                 @NonNull ResourceTranscoder<GifDrawable, byte[]> gifTranscoder) {
    this.bitmapPool = bitmapPool;
    this.bitmapTranscoder = bitmapTranscoder;
    this.gifTranscoder = gifTranscoder;
  }

  @Nullable
  @Override
  public Resource<byte[]> transcode(@NonNull Resource<Drawable> toTranscode, @NonNull Options options) {
    // The drawable's runtime type decides the path. BitmapDrawable is checked first, and any other
    // unknown type yields null, so callers must accept a null result.
    final Drawable drawable = toTranscode.get();

    if (drawable instanceof BitmapDrawable) {
      // The bitmap transcoder needs a Resource<Bitmap>, so a new resource is built around the
      // drawable's bitmap with the pool. The original drawable resource is not recycled on this
      // path.
      final Resource<Bitmap> bitmapResource = BitmapResource.obtain(
          ((BitmapDrawable) drawable).getBitmap(), bitmapPool);
      return bitmapTranscoder.transcode(bitmapResource, options);
    } else if (drawable instanceof GifDrawable) {
      // The same resource object is passed on, only retyped.
      return gifTranscoder.transcode(castToGifResource(toTranscode), options);
    } else {
      // We can't handle any other drawable types.
      return null;
    }
  }

  /**
   * This unchecked double cast is sound only because transcode calls it after the instanceof
   * GifDrawable check.
   */
  @NonNull
  @SuppressWarnings("unchecked")
  private static Resource<GifDrawable> castToGifResource(@NonNull Resource<Drawable> toCast) {
    // We can check this because we know we only have GifDrawables in the code above.
    return (Resource<GifDrawable>) (Resource<?>) toCast;
  }


}
