/*
 * Immutable error code and message, parcelled in SafeParcelable form with the code under id 2 and
 * the message under id 3. WearableCallbackStub receives it under transaction code 36.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ErrorInfo extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ErrorInfo> CREATOR = new ErrorInfoCreator();
    public final int code;
    public final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = SafeParcelWriter.beginObjectHeader(
            parcel
        );
        SafeParcelWriter.writeInt(
            parcel,
            2,
            this.code
        );
        // With writeNull false, a null message writes no field, so a reader finds id 3 absent
        // rather than a null marker.
        SafeParcelWriter.writeString(
            parcel,
            3,
            this.message,
            false
        );
        SafeParcelWriter.finishObjectHeader(
            parcel,
            start
        );
    }
}
