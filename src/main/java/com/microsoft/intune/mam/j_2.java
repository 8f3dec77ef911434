package com.microsoft.intune.mam;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps a version as a sequence of numbers separated by dots (.), e.g. 1.2.3.
 */
public class j_2 implements Parcelable {

    /**
     * Holds the caller's array without copying, so later writes to that array change this version.
     */
    protected long[] parts;

    /**
     * Creates a version
     * @param parts a variable number of arguments representing numerical sequences of the dotted version. e.g: 1, 2, 3 for the version 1.2.3
     */
    public j_2(long... parts) {
        this.parts = parts;
    }

    /**
     * Reads the int array written by writeToParcel, keeping the parts in order.
     */
    private j_2(Parcel in) {
        final int[] intParts = in.createIntArray();
        parts = new long[intParts.length];
        for(int i = 0; i < parts.length; ++i){
            parts[i] = intParts[i];
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Parts {1, 2, 3} give "1.2.3"; an empty array gives an empty string.
        for (int i = 0; i < parts.length; ++i) {
            b.append(parts[i]);
            if (i + 1 < parts.length) {
                b.append(".");
            }
        }
        return b.toString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The parcel form is one int array with one entry per part, in order; the private
        // constructor reads it back.
        int intParts [] = new int[parts.length];
        for(int i = 0; i < parts.length; ++i) {
            intParts[i] = (int) parts[i];
        }
        out.writeIntArray(intParts);
    }

    public static final Parcelable.Creator<j_2> CREATOR = new Creator<j_2>() {
        public j_2 createFromParcel(Parcel in) {
            return new j_2(in);
        }

        public j_2[] newArray(int size) {
            return new j_2[size];
        }
    };

}
