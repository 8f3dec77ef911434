package transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import c0.ByteBufferUtil;
import f.Options;
import i.Resource;
import app.bytes.BytesResource;
import t.GifDrawable;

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
    // The bytes come from the GIF's own buffer, not from re-encoding its frames, and the input
    // resource is not recycled here.
    ByteBuffer buffer = gifData.getBuffer();
    return new BytesResource(ByteBufferUtil.toBytes(buffer));
  }
}
