// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

public enum RingtoneVolume {
    UseNative,
    Minimum_1,
    Minimum_2,
    Minimum_3,
    Minimum_4,
    Minimum_5,
    Minimum_6,
    Minimum_7,
    Minimum_8,
    Minimum_9,
    Minimum_10
}
