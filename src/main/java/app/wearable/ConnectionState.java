/*
 * Immutable int state and connected flag, parcelled in SafeParcelable form as ids 2 and 3.
 * WearableCallbackStub receives it under transaction code 28 and reads it with
 * ConnectionStateCreator.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ConnectionState extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ConnectionState> CREATOR = new ConnectionStateCreator();

    public final int state;
    public final boolean connected;

    public ConnectionState(int state, boolean connected) {
        this.state = state;
        this.connected = connected;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // beginObjectHeader reserves a length slot and returns its position. finishObjectHeader
        // fills that slot, so a reader can skip or bound the whole object.
        int start = SafeParcelWriter.beginObjectHeader(
            parcel
        );
        SafeParcelWriter.writeInt(
            parcel,
            2,
            this.state
        );
        SafeParcelWriter.writeBoolean(
            parcel,
            3,
            this.connected
        );
        SafeParcelWriter.finishObjectHeader(
            parcel,
            start
        );
    }
}
