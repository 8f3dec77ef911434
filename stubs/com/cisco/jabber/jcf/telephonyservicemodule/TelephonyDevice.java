// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

import com.cisco.jabber.jcf.global.StringVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A phone device the phone system provisioned for the user, with its lines and settings.
 */
public class TelephonyDevice {
    private final TelephonyService service;
    private final String deviceName;
    private final List<TelephonyLine> lines = new ArrayList<>();
    private final List<TelephonyDeviceObserver> observers = new ArrayList<>();
    private StringVector emergencyNumbers = new StringVector();
    private TelephonyDeviceHuntGroupState huntGroupState = TelephonyDeviceHuntGroupState.Unknown;
    private TelephonyDeviceConnectionFailureReason connectionFailureReason = TelephonyDeviceConnectionFailureReason.None;
    private RingtoneVolume ringtoneVolume = RingtoneVolume.UseNative;
    private boolean dvoConfigured;
    private boolean videoEnabled = true;
    private boolean secureMode;
    private String mobileIdentity = "";

    TelephonyDevice(TelephonyService service, String deviceName) {
        this.service = service;
        this.deviceName = deviceName;
    }

    public TelephonyLineVector getLines() {
        return new TelephonyLineVector(lines);
    }

    public StringVector getEmergencyNumbers() {
        return emergencyNumbers;
    }

    public TelephonyDeviceHuntGroupState getHuntGroupState() {
        return huntGroupState;
    }

    /**
     * Logs the user in to or out of the hunt group, when the phone system has one for the user.
     */
    public void toggleHuntGroupLogin() {
        if (!service.getEnableHuntGroup()) {
            return;
        }
        setHuntGroupState(huntGroupState == TelephonyDeviceHuntGroupState.LoggedIn
                ? TelephonyDeviceHuntGroupState.LoggedOut : TelephonyDeviceHuntGroupState.LoggedIn);
    }

    public boolean getIsDVOConfigured() {
        return dvoConfigured;
    }

    public boolean getIsVideoEnabled() {
        return videoEnabled;
    }

    public boolean getIsSecureMode() {
        return secureMode;
    }

    public String getMobileIdentity() {
        return mobileIdentity;
    }

    public RingtoneVolume getRingtoneVolume() {
        return ringtoneVolume;
    }

    public TelephonyDeviceConnectionFailureReason getConnectionFailureReason() {
        return connectionFailureReason;
    }

    public void addObserver(TelephonyDeviceObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(TelephonyDeviceObserver observer) {
        observers.remove(observer);
    }

    String getDeviceName() {
        return deviceName;
    }

    TelephonyLine firstLine() {
        return lines.isEmpty() ? null : lines.get(0);
    }

    void addLine(TelephonyLine line) {
        lines.add(line);
        TelephonyLineVector added = new TelephonyLineVector(lines);
        TelephonyLineVector none = new TelephonyLineVector(Collections.<TelephonyLine>emptyList());
        for (TelephonyDeviceObserver observer : new ArrayList<>(observers)) {
            observer.OnLineCountChanged();
            observer.OnLinesChanged(added, none);
        }
    }

    void setHuntGroupState(TelephonyDeviceHuntGroupState state) {
        if (huntGroupState != state) {
            huntGroupState = state;
            for (TelephonyDeviceObserver observer : new ArrayList<>(observers)) {
                observer.OnHuntGroupStateChanged();
            }
        }
    }

    void setConnectionFailureReason(TelephonyDeviceConnectionFailureReason reason) {
        if (connectionFailureReason != reason) {
            connectionFailureReason = reason;
            for (TelephonyDeviceObserver observer : new ArrayList<>(observers)) {
                observer.OnConnectionFailureReasonChanged();
            }
        }
    }

    void connectionStatusChanged() {
        for (TelephonyDeviceObserver observer : new ArrayList<>(observers)) {
            observer.OnConnectionStatusChanged();
        }
    }

    void setOptions(boolean videoEnabled, boolean dvoConfigured, boolean secureMode, String mobileIdentity) {
        if (this.videoEnabled != videoEnabled) {
            this.videoEnabled = videoEnabled;
            for (TelephonyDeviceObserver observer : new ArrayList<>(observers)) {
                observer.OnIsVideoEnabledChanged();
            }
        }
        if (this.dvoConfigured != dvoConfigured) {
            this.dvoConfigured = dvoConfigured;
            for (TelephonyDeviceObserver observer : new ArrayList<>(observers)) {
                observer.OnIsDVOConfiguredChanged();
            }
        }
        this.secureMode = secureMode;
        String identity = mobileIdentity != null ? mobileIdentity : "";
        if (!this.mobileIdentity.equals(identity)) {
            this.mobileIdentity = identity;
            for (TelephonyDeviceObserver observer : new ArrayList<>(observers)) {
                observer.OnMobileIdentityChanged();
            }
        }
    }

    void setEmergencyNumbers(StringVector numbers) {
        StringVector old = emergencyNumbers;
        emergencyNumbers = numbers;
        for (TelephonyDeviceObserver observer : new ArrayList<>(observers)) {
            observer.OnEmergencyNumbersChanged(numbers, old);
        }
    }

    void setRingtoneVolume(RingtoneVolume volume) {
        if (ringtoneVolume != volume) {
            ringtoneVolume = volume;
            for (TelephonyDeviceObserver observer : new ArrayList<>(observers)) {
                observer.OnRingtoneVolumeChanged();
            }
        }
    }
}
