package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Mirrors ChannelInfo.writeToParcel: ids 2 and 3 are the nodeId and path strings, and id 4 is the
 * long timestamp. Missing ids leave null strings and a zero timestamp, and a repeated id keeps the
 * last value.
 */
public final class ChannelInfoCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        long timestamp = 0L;
        String nodeId = null;
        String path = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            int fieldId = SafeParcelReader.k(header);
            // Ids other than 2, 3 and 4 go to w instead of failing the read.
            if (fieldId != 2) {
                if (fieldId != 3) {
                    if (fieldId != 4) {
                        SafeParcelReader.w(parcel, header);
                    } else {
                        timestamp = SafeParcelReader.t(parcel, header);
                    }
                } else {
                    path = SafeParcelReader.e(parcel, header);
                }
            } else {
                nodeId = SafeParcelReader.e(parcel, header);
            }
        }
        SafeParcelReader.j(parcel, end);
        return new ChannelInfo(nodeId, path, timestamp);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ChannelInfo[i];
    }
}
