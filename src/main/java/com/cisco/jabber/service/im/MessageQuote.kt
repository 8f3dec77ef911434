/*
 * Carries a quoted message's ID, sender name and text between Android components as a Parcelable.
 * The Parcel constructor must read the strings in the order writeToParcel writes them, and its !!
 * throws if a read returns null.
 */
package com.cisco.jabber.service.im

import android.os.Parcel
import android.os.Parcelable

class MessageQuote(
        val messageId: String,
        val senderDisplayName: String,
        val quoteMessage: String) : Parcelable {

    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!) {
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(messageId)
        parcel.writeString(senderDisplayName)
        parcel.writeString(quoteMessage)
    }

    /**
     * Android finds the factory by the name CREATOR, so the companion must keep that name.
     */
    companion object CREATOR : Parcelable.Creator<MessageQuote> {
        override fun createFromParcel(parcel: Parcel): MessageQuote {
            return MessageQuote(parcel)
        }

        override fun newArray(size: Int): Array<MessageQuote?> {
            return arrayOfNulls(size)
        }
    }
}
