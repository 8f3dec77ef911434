// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

import com.cisco.jabber.jcf.contactservicemodule.PhoneNumber;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberType;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberVector;

import java.util.ArrayList;
import java.util.List;

/**
 * A directory number of a device and where its calls are forwarded. A forwarding request passes through
 * InProgress before the phone system's answer, as observers see it.
 */
public class TelephonyLine {
    private final TelephonyService service;
    private final String lineNumber;
    private final TelephonyLineCapabilities capabilities;
    private final List<TelephonyLineObserver> observers = new ArrayList<>();
    private TelephonyCallForwardState callForwardState = TelephonyCallForwardState.DoNotForward;
    private String callForwardNumber = "";
    private String callForwardName = "";
    private boolean callForwardFailed;
    private PhoneNumberVector callForwardNumbers = new PhoneNumberVector();

    TelephonyLine(TelephonyService service, String lineNumber) {
        this.service = service;
        this.lineNumber = lineNumber;
        this.capabilities = new TelephonyLineCapabilities(service);
    }

    public String getLineNumber() {
        return lineNumber;
    }

    public TelephonyLineCapabilities getCapabilities() {
        return capabilities;
    }

    public TelephonyCallForwardState getCallForwardState() {
        return callForwardState;
    }

    public String getCallForwardNumber() {
        return callForwardNumber;
    }

    public String getCallForwardName() {
        return callForwardName;
    }

    public boolean getCallForwardFailed() {
        return callForwardFailed;
    }

    /**
     * The user's own numbers (home, mobile) that calls can be forwarded to.
     */
    public PhoneNumberVector getCallForwardNumbers() {
        return callForwardNumbers;
    }

    public void addObserver(TelephonyLineObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(TelephonyLineObserver observer) {
        observers.remove(observer);
    }

    public void callForwardToNumber(String number) {
        if (number == null || number.isEmpty()) {
            fail();
            return;
        }
        forward(TelephonyCallForwardState.Number, number);
    }

    public void callForwardToPhoneNumber(PhoneNumber phoneNumber) {
        if (phoneNumber == null || phoneNumber.getNumber() == null || phoneNumber.getNumber().isEmpty()) {
            fail();
            return;
        }
        TelephonyCallForwardState state = phoneNumber.getType() == PhoneNumberType.Home ? TelephonyCallForwardState.Home
                : phoneNumber.getType() == PhoneNumberType.Mobile ? TelephonyCallForwardState.Mobile
                : TelephonyCallForwardState.Number;
        forward(state, phoneNumber.getNumber());
    }

    public void callForwardToVoicemail() {
        if (!capabilities.getCallForwardToVoicemail()) {
            fail();
            return;
        }
        forward(TelephonyCallForwardState.Voicemail, service.getVoicemailPilot());
    }

    public void disableCallForward() {
        forward(TelephonyCallForwardState.DoNotForward, "");
    }

    boolean isForwarding() {
        return callForwardState != TelephonyCallForwardState.DoNotForward
                && callForwardState != TelephonyCallForwardState.Unknown
                && callForwardState != TelephonyCallForwardState.InProgress;
    }

    void setCallForwardNumbers(PhoneNumberVector numbers) {
        callForwardNumbers = numbers != null ? numbers : new PhoneNumberVector();
    }

    private void forward(TelephonyCallForwardState target, String number) {
        if (callForwardFailed) {
            callForwardFailed = false;
            fireFailed();
        }
        setState(TelephonyCallForwardState.InProgress);
        boolean numberChanged = !callForwardNumber.equals(number);
        callForwardNumber = number;
        if (!callForwardName.equals(number)) {
            callForwardName = number;
            for (TelephonyLineObserver observer : new ArrayList<>(observers)) {
                observer.OnCallForwardNameChanged();
            }
        }
        setState(target);
        if (numberChanged) {
            for (TelephonyLineObserver observer : new ArrayList<>(observers)) {
                observer.OnCallForwardNumberChanged();
            }
        }
    }

    private void fail() {
        callForwardFailed = true;
        fireFailed();
    }

    private void fireFailed() {
        for (TelephonyLineObserver observer : new ArrayList<>(observers)) {
            observer.OnCallForwardFailedChanged();
        }
    }

    private void setState(TelephonyCallForwardState state) {
        if (callForwardState != state) {
            callForwardState = state;
            for (TelephonyLineObserver observer : new ArrayList<>(observers)) {
                observer.OnCallForwardStateChanged();
            }
        }
    }
}
