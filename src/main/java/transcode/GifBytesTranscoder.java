/*
 * Turns a GIF drawable resource into a bytes resource holding the contents of the drawable's
 * ByteBuffer.
 */
package transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.util.ByteBufferUtil;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import app.bytes.BytesResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.nio.ByteBuffer;

/**
 * An {@link ResourceTranscoder} that converts
 * {@link GifDrawable}s into byte arrays.
 */
public class GifBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {
  @Nullable
  @Override
  public Resource<byte[]> transcode(@NonNull Resource<GifDrawable> toTranscode, @NonNull Options options) {
    GifDrawable gifData = toTranscode.get();
    ByteBuffer buffer = gifData.getBuffer();
    // The input resource is not recycled; only the buffer's contents go into the returned
    // resource.
    return new BytesResource(ByteBufferUtil.toBytes(buffer));
  }
}
