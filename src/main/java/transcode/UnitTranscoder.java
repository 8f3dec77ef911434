package transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

/**
 * Converts resources into themselves.
 *
 * @param <Z> The type of resource to convert and return.
 */
public class UnitTranscoder<Z> implements ResourceTranscoder<Z, Z> {
  /**
   * The class holds no state, so one instance can serve every type.
   */
  private static final UnitTranscoder<?> instance = new UnitTranscoder<>();

  /**
   * Returns the singleton instance of the transcoder.
   *
   * @param <Z> The type of the input and output resources.
   */
  public static <Z> ResourceTranscoder<Z, Z> getInstance() {
    // This unchecked cast is sound because transcode returns its input untouched, whatever Z is.
    return (ResourceTranscoder<Z, Z>) instance;
  }

  @Nullable
  @Override
  public Resource<Z> transcode(@NonNull Resource<Z> toTranscode, @NonNull Options options) {
    return toTranscode;
  }
}
