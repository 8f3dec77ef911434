package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the fields ConnectionFlags writes: id 2 as an int and ids 3 and 4 as booleans. An id that
 * is absent leaves 0 or false. When an id appears twice, the last value wins.
 */
public final class ConnectionFlagsCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        int state = 0;
        boolean connected = false;
        boolean enabled = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            int fieldId = SafeParcelReader.k(header);
            // The nested checks act as a switch on fieldId. Anything other than 2, 3 or 4 goes to
            // w.
            if (fieldId != 2) {
                if (fieldId != 3) {
                    if (fieldId != 4) {
                        SafeParcelReader.w(parcel, header);
                    } else {
                        enabled = SafeParcelReader.l(parcel, header);
                    }
                } else {
                    connected = SafeParcelReader.l(parcel, header);
                }
            } else {
                state = SafeParcelReader.s(parcel, header);
            }
        }
        SafeParcelReader.j(parcel, end);
        return new ConnectionFlags(state, connected, enabled);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ConnectionFlags[i];
    }
}
