package transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

/**
 * Transforms a loaded resource of one type into a resource of another type.
 *
 * @param <Z> The decoded resource type to transcode from (ie "Bitmap")
 * @param <R> The resource type to transcode to (ie "BitmapDrawable" or "byte[]").
 */
public interface ResourceTranscoder<Z, R> {

  /**
   * Returns a new {@link Resource} containing the transcoded data from
   * the given resource or potentially the original resource if no transcoding was necessary.
   *
   * @param toTranscode The resource to transform.
   * @param options     The options to transcode with.
   */
  @Nullable
  Resource<R> transcode(@NonNull Resource<Z> toTranscode, @NonNull Options options);
}
