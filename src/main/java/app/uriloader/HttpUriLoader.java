/*
 * Glide ModelLoader for Uris with the http or https scheme. It turns each Uri into a GlideUrl from
 * its full string and leaves the loading to the GlideUrl-to-InputStream loader that its factory
 * gets from Glide's MultiModelLoaderFactory.
 */
package app.uriloader;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Handles http and https Uris by delegating to the ModelLoader for UrlModels
 */
public class HttpUriLoader<Data> implements ModelLoader<Uri, Data> {
    private final ModelLoader<GlideUrl, Data> loader;
    /**
     * Matched exactly and case-sensitively; a Uri with no scheme yields null, which is not in the
     * set.
     */
    private static final Set<String> SCHEMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "http",
            "https"
    )));

    public HttpUriLoader(ModelLoader<GlideUrl, Data> loader) {
        this.loader = loader;
    }

    @Override
    public LoadData<Data> buildLoadData(@NonNull Uri uri, int load_id, int resource_id, @NonNull Options options) {
        GlideUrl model = new GlideUrl(uri.toString());
        // The delegate's LoadData, including its cache key, is returned unchanged.
        return loader.buildLoadData(model, load_id, resource_id, options);
    }

    @Override
    public boolean handles(@NonNull Uri uri) {
        return SCHEMES.contains(uri.getScheme());
    }

    public static class HttpUriLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {
        @NonNull
        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new HttpUriLoader<>(multiFactory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }
}
