/*
 * Rebuilds an ErrorInfo the same way. Fields are read by id between the object header and its end
 * position, and ensureAtEnd checks the position before the constructor runs.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the fields ErrorInfo writes: id 2 as the int code and id 3 as the message string. Other
 * ids are skipped; absent ids leave 0 and null.
 */
public final class ErrorInfoCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int code = 0;
        String message = null;
        // Looping up to end, rather than to the parcel's size, leaves any data after this object
        // in place for the caller to read next.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    code = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    message = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ErrorInfo(code, message);
    }

    @Override
    public final Object[] newArray(int i) {
        // Allocates only; every slot starts null.
        return new ErrorInfo[i];
    }
}
