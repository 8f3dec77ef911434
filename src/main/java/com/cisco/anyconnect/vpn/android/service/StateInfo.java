/*
 * Carries a VPN state and a message string across processes as a Parcelable. The state goes into
 * the parcel as its enum ordinal, and the message is written after it.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.VPNState;

public class StateInfo implements Parcelable {

    private VPNState state;
    private String message;

    private StateInfo() {

    }

    private StateInfo(Parcel parcel) {
        readFromParcel(parcel);
    }

    public VPNState getState() {
        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // state must be non-null here, because ordinal() is called on it. The ordinal only maps
        // back to the same constant if both sides have the same VPNState order.
        parcel.writeInt(state.ordinal());
        parcel.writeString(message);
    }


    private void readFromParcel(Parcel parcel) {
        // Reads in the same order as writeToParcel: the int, then the string. An ordinal outside
        // VPNState.values() throws ArrayIndexOutOfBoundsException.
        state = VPNState.values()[parcel.readInt()];
        message = parcel.readString();
    }

    public static final Creator<StateInfo> CREATOR =  new Creator<StateInfo>() {
        @Override
        public StateInfo createFromParcel(Parcel parcel) {
            return new StateInfo(parcel);
        }

        @Override
        public StateInfo[] newArray(int i) {
            return new StateInfo[i];
        }
    } ;

    @Override
    public String toString() {
        // Returns the message as it is, which may be null.
        return message;
    }
}
