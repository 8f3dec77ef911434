/*
 * A Glide model loader that turns a PreviewModel into ByteBuffer data and hands the actual
 * fetching to PreviewDataFetcher. Each request is keyed by the model's id, so models with equal
 * ids share a cached result regardless of the requested size.
 */
package com.cisco.jabber.im.chat.preview

import java.nio.ByteBuffer
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey

class PreviewFileLoader : ModelLoader<PreviewModel, ByteBuffer> {

    override fun buildLoadData(model: PreviewModel, width: Int, height: Int, options: Options): ModelLoader.LoadData<ByteBuffer> =
            ModelLoader.LoadData(ObjectKey(model.id), PreviewDataFetcher(model))

    /**
     * Accepts every PreviewModel unconditionally.
     */
    override fun handles(model: PreviewModel): Boolean = true

    /**
     * The factory creates a new stateless loader on each build, so teardown has nothing to
     * release.
     */
    class Factory : ModelLoaderFactory<PreviewModel, ByteBuffer> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<PreviewModel, ByteBuffer> =
                PreviewFileLoader()

        override fun teardown() {}
    }
}
