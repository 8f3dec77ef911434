// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

public enum H264Levels {
    Level_1_3,
    Level_2_1,
    Level_3_1
}
