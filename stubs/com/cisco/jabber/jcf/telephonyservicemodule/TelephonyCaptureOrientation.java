// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

public enum TelephonyCaptureOrientation {
    CaptureOrientation_Up,
    CaptureOrientation_Down,
    CaptureOrientation_Left,
    CaptureOrientation_Right
}
