// Stand-in for the app-protection SDK's save-location enum: only the location the code asks about.
package com.microsoft.intune.mam.policy;

public enum SaveLocation {
    LOCAL
}
