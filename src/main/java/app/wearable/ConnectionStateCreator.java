/*
 * Rebuilds a ConnectionState from safe-parcel data. The object header yields the end position, and
 * each field header is then read and dispatched on its id until that position. ensureAtEnd checks
 * that reading stopped exactly there.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the fields ConnectionState writes: id 2 as the int state and id 3 as the connected flag.
 * Other ids are skipped; absent ids leave 0 and false.
 */
public final class ConnectionStateCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int state = 0;
        boolean connected = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    state = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    connected = SafeParcelReader.readBoolean(parcel, header);
                    break;
                default:
                    // Skipping keeps the position on the next field header; without it the next
                    // readHeader would read inside this field's data.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ConnectionState(state, connected);
    }

    @Override
    public final Object[] newArray(int i) {
        // Allocates only; every slot starts null.
        return new ConnectionState[i];
    }
}
