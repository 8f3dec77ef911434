/*
 * Reads a ConnectionFlags back from the layout ConnectionFlags.writeToParcel writes: an int state
 * under id 2 and booleans under ids 3 and 4.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConnectionFlagsCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The returned end offset bounds the loop, so fields that belong to a later object in the
        // same parcel are not read.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // These initial values are what a missing field yields. For example, a parcel holding only
        // id 2 with the value 5 gives state 5, connected false and enabled false.
        int state = 0;
        boolean connected = false;
        boolean enabled = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            // The nested checks act as a switch on fieldId. Anything other than 2, 3 or 4 goes to
            // skipUnknownField.
            if (fieldId != 2) {
                if (fieldId != 3) {
                    if (fieldId != 4) {
                        SafeParcelReader.skipUnknownField(parcel, header);
                    } else {
                        enabled = SafeParcelReader.readBoolean(parcel, header);
                    }
                } else {
                    connected = SafeParcelReader.readBoolean(parcel, header);
                }
            } else {
                state = SafeParcelReader.readInt(parcel, header);
            }
        }
        // ensureAtEnd throws if the reads did not stop exactly at end, so a field with a wrong
        // size fails the whole object.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ConnectionFlags(state, connected, enabled);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ConnectionFlags[i];
    }
}
