package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

/**
 * Written with field ids 2, 3 and 4, which ChannelInfoCreator reads as string, string and long.
 * Changing an id or a type here needs the same change there.
 */
public final class ChannelInfo extends ParcelableBase {
    public static final Parcelable.Creator<ChannelInfo> CREATOR = new ChannelInfoCreator();

    public final String nodeId;
    public final String path;
    public final long timestamp;

    public ChannelInfo(String nodeId, String path, long timestamp) {
        this.nodeId = nodeId;
        this.path = path;
        this.timestamp = timestamp;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = ParcelWriter.beginObject(
            parcel
        );
        ParcelWriter.writeString(
            parcel,
            2,
            this.nodeId,
            false
        );
        ParcelWriter.writeString(
            parcel,
            3,
            this.path,
            false
        );
        ParcelWriter.writeLong(
            parcel,
            4,
            this.timestamp
        );
        ParcelWriter.endObject(
            parcel,
            start
        );
    }
}
