package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds ItemCount from field 2 (an int) and field 3 (a SelectionManager). An id missing from
 * the parcel leaves 0 or null in the result, and a repeated id keeps the last value.
 */
public final class ItemCountCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        int i = 0;
        SelectionManager selectionManager = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            switch (SafeParcelReader.k(header)) {
                case 2:
                    i = SafeParcelReader.s(parcel, header);
                    break;
                case 3:
                    selectionManager = (SelectionManager) SafeParcelReader.d(parcel, header, SelectionManager.CREATOR);
                    break;
                // Any other field id is handed to w instead of failing the read.
                default:
                    SafeParcelReader.w(parcel, header);
                    break;
            }
        }
        SafeParcelReader.j(parcel, end);
        return new ItemCount(i, selectionManager);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ItemCount[i];
    }
}
