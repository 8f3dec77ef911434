/*
 * Immutable record of a node id, a path and a timestamp, written in SafeParcelable form.
 * writeToParcel frames the three fields between an object header and its finish call, and
 * ChannelInfoCreator reads them back by the same field ids.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ChannelInfo extends AbstractSafeParcelable {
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
        int start = SafeParcelWriter.beginObjectHeader(
            parcel
        );
        // Ids 2, 3 and 4 must match ChannelInfoCreator. Passing false means a null string writes
        // no field at all, so it reads back as the reader's null default.
        SafeParcelWriter.writeString(
            parcel,
            2,
            this.nodeId,
            false
        );
        SafeParcelWriter.writeString(
            parcel,
            3,
            this.path,
            false
        );
        SafeParcelWriter.writeLong(
            parcel,
            4,
            this.timestamp
        );
        // finishObjectHeader fills in the object's length at start; validateObjectHeader on the
        // reading side uses that length to find where the object ends.
        SafeParcelWriter.finishObjectHeader(
            parcel,
            start
        );
    }
}
