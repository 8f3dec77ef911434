/*
 * Marker type that adds nothing to Parcelable, so implementers still write Parcelable's own
 * methods.
 */
package com.cisco.jabber.service.ecm;

import android.os.Parcelable;

public interface EcmParcelable extends Parcelable {
}
