/*
 * Reads an ItemCount back from SafeParcelable form: an int under id 2 and a nested
 * SelectionManager under id 3, built through SelectionManager.CREATOR.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ItemCountCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int i = 0;
        // These are the values for absent fields: 0 for the int and null for the SelectionManager,
        // which is also the result when id 3 is never written.
        SelectionManager selectionManager = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    i = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    // createParcelable reads the nested object's own header and body with the
                    // given CREATOR, so its fields are parsed by SelectionManager's rules, not
                    // this loop.
                    selectionManager = (SelectionManager) SafeParcelReader.createParcelable(parcel, header, SelectionManager.CREATOR);
                    break;
                // Any other field id is handed to skipUnknownField instead of failing the read.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // ensureAtEnd throws unless the reads stopped exactly at end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ItemCount(i, selectionManager);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ItemCount[i];
    }
}
