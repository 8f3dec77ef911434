/*
 * Rebuilds a ChannelInfo from the layout ChannelInfo.writeToParcel produces: the node id under id
 * 2, the path under id 3 and the timestamp under id 4.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ChannelInfoCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // validateObjectHeader returns the end offset of this object, and the loop reads field
        // headers until the data position reaches that offset.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // These defaults stand in for absent fields: a string the writer left out as null stays
        // null, and a missing timestamp stays 0.
        long timestamp = 0L;
        String nodeId = null;
        String path = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            // Ids other than 2, 3 and 4 go to skipUnknownField instead of failing the read.
            if (fieldId != 2) {
                if (fieldId != 3) {
                    if (fieldId != 4) {
                        SafeParcelReader.skipUnknownField(parcel, header);
                    } else {
                        timestamp = SafeParcelReader.readLong(parcel, header);
                    }
                } else {
                    path = SafeParcelReader.createString(parcel, header);
                }
            } else {
                nodeId = SafeParcelReader.createString(parcel, header);
            }
        }
        // ensureAtEnd throws if the last field read ran past end, so a length mismatch fails the
        // read rather than returning a partial ChannelInfo.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ChannelInfo(nodeId, path, timestamp);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ChannelInfo[i];
    }
}
