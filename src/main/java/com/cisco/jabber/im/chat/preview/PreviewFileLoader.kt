package com.cisco.jabber.im.chat.preview

import java.nio.ByteBuffer
import app.uriloader.n_2
import app.uriloader.o_2
import app.uriloader.r_2

class PreviewFileLoader : n_2<PreviewModel, ByteBuffer> {

    /**
     * Passes the model's id and a new PreviewDataFetcher on every call. Width, height and options
     * are not used.
     */
    override fun b(model: PreviewModel, width: Int, height: Int, options: f.d_2): n_2.a_2<ByteBuffer> =
            n_2.a_2(b0.d_2(model.id), PreviewDataFetcher(model))

    /**
     * Accepts every PreviewModel.
     */
    override fun a(model: PreviewModel): Boolean = true

    class Factory : o_2<PreviewModel, ByteBuffer> {
        override fun b(multiFactory: r_2): n_2<PreviewModel, ByteBuffer> =
                PreviewFileLoader()
    }
}
