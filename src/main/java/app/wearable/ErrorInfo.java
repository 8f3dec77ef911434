package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

/**
 * code is written at field id 2 and message at id 3. ErrorInfoCreator must read the same ids with
 * the same types for the two to round-trip.
 */
public final class ErrorInfo extends ParcelableBase {
    public static final Parcelable.Creator<ErrorInfo> CREATOR = new ErrorInfoCreator();
    public final int code;
    public final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = ParcelWriter.beginObject(
            parcel
        );
        ParcelWriter.writeInt(
            parcel,
            2,
            this.code
        );
        ParcelWriter.writeString(
            parcel,
            3,
            this.message,
            false
        );
        ParcelWriter.endObject(
            parcel,
            start
        );
    }
}
