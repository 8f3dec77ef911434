/*
 * Parcelable holder for a file id, its source type and optional image bytes, so it can be passed
 * between Android components. Fields are read back in the order they are written: id string, type
 * as Serializable, then byte array.
 */
package com.cisco.jabber.service.ecm

import android.os.Parcel
import android.os.Parcelable
import app.compat.SdkLevels

class EcmImageInfo(val fileId: String, val fileType: EcmFileType, var imageBytes: ByteArray?) : EcmParcelable {
    enum class EcmFileType {
        ONE_DRIVE, SHARE_POINT, UNKNOWN
    }

    // The typed readSerializable overload is only used on newer SDK levels
    constructor(parcel: Parcel) : this(parcel.readString() ?: "", (if (SdkLevels.isAtLeastTiramisu) parcel.readSerializable(null, EcmFileType::class.java) else parcel.readSerializable() as? EcmFileType)!!, parcel.createByteArray())
    override fun describeContents() = 0
    /**
     * The order must match the Parcel constructor. A null imageBytes is written as a null array
     * and reads back as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(fileId)
        dest.writeSerializable(fileType)
        dest.writeByteArray(imageBytes)
    }
    companion object CREATOR : Parcelable.Creator<EcmImageInfo> {
        override fun createFromParcel(parcel: Parcel) = EcmImageInfo(parcel)
        override fun newArray(size: Int) = arrayOfNulls<EcmImageInfo?>(size)
    }
}
