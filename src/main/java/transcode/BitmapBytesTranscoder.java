package transcode;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import app.bytes.BytesResource;

import java.io.ByteArrayOutputStream;

/**
 * An {@link ResourceTranscoder} that compresses
 * {@link Bitmap}s into byte arrays with the given format and quality,
 * {@link Bitmap.CompressFormat#JPEG} and 100 as quality by default.
 */
public class BitmapBytesTranscoder implements ResourceTranscoder<Bitmap, byte[]> {
    
    private final Bitmap.CompressFormat format;
    private final int quality;
    
    public BitmapBytesTranscoder() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }
    
    /**
     * Quality goes straight to Bitmap.compress, which expects 0 to 100; lossless formats such as
     * PNG ignore it.
     */
    public BitmapBytesTranscoder(@NonNull Bitmap.CompressFormat format, int quality) {
        this.format = format;
        this.quality = quality;
    }
    
    @Nullable
    @Override
    public Resource<byte[]> transcode(@NonNull Resource<Bitmap> toTranscode, @NonNull Options options) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The input bitmap is recycled right after compressing, so callers must not touch the
        // input resource afterwards.
        toTranscode.get().compress(format, quality, os);
        toTranscode.recycle();
        return new BytesResource(os.toByteArray());
    }
}
