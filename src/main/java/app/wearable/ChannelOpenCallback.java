/*
 * Turns a channel-open event into a ChannelOpenResult and sets it on the result holder. The
 * event's code goes through StatusMapper, and its channel passes through unchanged.
 */
package app.wearable;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;

final class ChannelOpenCallback extends BaseResultCallback {
    public ChannelOpenCallback(ResultHolder resultSink) {
        super(
            resultSink
        );
    }

    @Override
    public final void onChannelOpened(ChannelOpenEvent channelOpenEvent) {
        setResult(new ChannelOpenResult(StatusMapper.toStatus(channelOpenEvent.code), channelOpenEvent.channel));
    }
}
