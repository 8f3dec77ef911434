package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Field ids 2, 3 and 4 must stay in step with ConnectionFlagsCreator. That reader sends unknown
 * ids to skipUnknownField, so renumbering only one side makes the value read back as 0 or false.
 */
public final class ConnectionFlags extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ConnectionFlags> CREATOR = new ConnectionFlagsCreator();

    public final int state;
    public final boolean connected;
    public final boolean enabled;

    public ConnectionFlags(int state, boolean connected, boolean enabled) {
        this.state = state;
        this.connected = connected;
        this.enabled = enabled;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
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
        SafeParcelWriter.writeBoolean(
            parcel,
            4,
            this.enabled
        );
        SafeParcelWriter.finishObjectHeader(
            parcel,
            start
        );
    }
}
