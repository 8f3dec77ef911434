/*
 * Wraps the first non-null line of the telephony service's selected device for call forwarding: it
 * forwards to a number, phone number or voicemail, disables forwarding, answers capability queries
 * and reads the line's live forwarding values. Every call looks the line up again through
 * getDefaultLine, so results follow whichever device is selected at that moment and fall back to
 * false, empty or null when there is none. updateLine2 attaches the line observer and seeds
 * callForwardState; after that the observer turns forwarding state changes into calls on the
 * registered CallActionListeners. The callForwarding field separately records the last request
 * made through this class and drives the description and isCallForwardingDisabled.
 */
package com.cisco.jabber.service.telephony;

import android.content.Context;
import android.text.TextUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumber;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberType;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyCallForwardState;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyLine;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyLineCapabilities;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyLineObserver;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyLineVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyService;
import com.cisco.jabber.utils.Logger;

import app.telephony2.CallActionListener;

import java.util.ArrayList;
import java.util.List;

public class TelephonyLineDelegate {

    private final TelephonyService telephonyService;
    /**
     * The last forward state seen from the line, seeded by updateLine2 and advanced by the
     * observer. Comparing against it is what keeps a repeated callback for the same state from
     * notifying twice.
     */
    private TelephonyCallForwardState callForwardState = TelephonyCallForwardState.Unknown;
    private final List<CallActionListener> listeners;
    /**
     * Only the state and number callbacks act; failure and name changes are ignored.
     */
    private final TelephonyLineObserver lineObserver = new TelephonyLineObserver() {
        @Override
        public void OnCallForwardFailedChanged() {
        }

        @Override
        public void OnCallForwardNameChanged() {
        }

        @Override
        public void OnCallForwardStateChanged() {
            TelephonyLine telephonyLine = getDefaultLine();
            if (null == telephonyLine) {
                Logger.error(Logger.LoggerModule.TELEPHONY, this, "OnCallForwardStateChanged", "But TelephonyLine is null, do nothing.");
                return;
            }

            // Nothing happens when the line reports the state already recorded, e.g. two Voicemail
            // callbacks in a row notify once. Number only records the state without notifying;
            // OnCallForwardNumberChanged notifies for that state once a number is present.
            if (callForwardState != telephonyLine.getCallForwardState()) {
                if (telephonyLine.getCallForwardState() == TelephonyCallForwardState.DoNotForward) {
                    Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnCallForwardStateChanged", " %s --> %s",
                            callForwardState, TelephonyCallForwardState.DoNotForward);
                    callForwardState = TelephonyCallForwardState.DoNotForward;
                    notifyForwardingDisabled();
                } else if (telephonyLine.getCallForwardState() == TelephonyCallForwardState.Voicemail) {
                    Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnCallForwardStateChanged", " %s --> %s",
                            callForwardState, TelephonyCallForwardState.Voicemail);
                    callForwardState = TelephonyCallForwardState.Voicemail;
                    notifyVoicemailForwarding();
                } else if (telephonyLine.getCallForwardState() == TelephonyCallForwardState.Mobile) {
                    Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnCallForwardStateChanged", " %s --> %s",
                            callForwardState, TelephonyCallForwardState.Mobile);
                    callForwardState = TelephonyCallForwardState.Mobile;
                    notifyForwardedToNumber();
                } else if (telephonyLine.getCallForwardState() == TelephonyCallForwardState.Home) {
                    Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnCallForwardStateChanged", " %s --> %s",
                            callForwardState, TelephonyCallForwardState.Home);
                    callForwardState = TelephonyCallForwardState.Home;
                    notifyForwardedToNumber();
                } else if (telephonyLine.getCallForwardState() == TelephonyCallForwardState.Number) {
                    Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnCallForwardStateChanged", " %s --> %s",
                            callForwardState, TelephonyCallForwardState.Number);
                    callForwardState = TelephonyCallForwardState.Number;
                } else if (telephonyLine.getCallForwardState() == TelephonyCallForwardState.InProgress) {
                    // While a change is in progress, listeners are told again about the previously
                    // recorded state before it is replaced, e.g. Voicemail then InProgress calls
                    // notifyVoicemailForwarding a second time. A prior Unknown state notifies
                    // nothing.
                    Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnCallForwardStateChanged", " %s --> %s",
                            callForwardState, TelephonyCallForwardState.InProgress);
                    if (callForwardState == TelephonyCallForwardState.DoNotForward) {
                        notifyForwardingDisabled();
                    } else if (callForwardState == TelephonyCallForwardState.Voicemail) {
                        notifyVoicemailForwarding();
                    } else if (callForwardState == TelephonyCallForwardState.Mobile) {
                        notifyForwardedToNumber();
                    } else if (callForwardState == TelephonyCallForwardState.Home) {
                        notifyForwardedToNumber();
                    } else if (callForwardState == TelephonyCallForwardState.Number) {
                        notifyForwardedToNumber();
                    }
                    // Assigned only after the notifications, so the branches above still see the
                    // prior state.
                    callForwardState = TelephonyCallForwardState.InProgress;
                }
            }
        }

        @Override
        public void OnCallForwardNumberChanged() {
            TelephonyLine telephonyLine = getDefaultLine();
            if (null == telephonyLine) {
                Logger.error(Logger.LoggerModule.TELEPHONY, this, "OnCallForwardNumberChanged", "But TelephonyLine is null, do nothing.");
                return;
            }

            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnCallForwardNumberChanged", "Number: %s, current state: %s",
                    telephonyLine.getCallForwardNumber(), telephonyLine.getCallForwardState());
            // Notifies only when the line is in Number state, its forward name is not "InProgress"
            // in any letter case, and the number is non-empty. For example, a Number state with an
            // empty number stays silent.
            if (TelephonyCallForwardState.Number == telephonyLine.getCallForwardState()
                    && false == telephonyLine.getCallForwardName().equalsIgnoreCase("InProgress")
                    && false == TextUtils.isEmpty(telephonyLine.getCallForwardNumber())) {
                notifyForwardedToNumber();
            }
        }

    };
    /**
     * The last request issued through this class, never read back from the line. It starts as
     * DISABLE, so a fresh instance reports forwarding as disabled.
     */
    private CallForwarding callForwarding = CallForwarding.DISABLE;
    /**
     * Set only by callForwardToNumber, and returned by getCallForwardingDescription for NUMBER.
     */
    private String callForwardNumber = "";

    protected TelephonyLineDelegate(TelephonyService telephonyService) {
        this.telephonyService = telephonyService;
        this.listeners = new ArrayList<>();
    }

    /**
     * get default line from selected device
     *
     * @return TelephonyLine
     */
    private TelephonyLine getDefaultLine() {
        if (telephonyService.getSelectedDevice() == null) {
            Logger.warning(Logger.LoggerModule.TELEPHONY, this, "getDefaultLine", "getSelectedDevice() == null");
            return null;
        }

        TelephonyLineVector telephonyLineVector = telephonyService.getSelectedDevice().getLines();
        if (telephonyLineVector == null) {
            Logger.warning(Logger.LoggerModule.TELEPHONY, this, "getDefaultLine", "getLines() == null");
            return null;
        }

        // Null entries are skipped, so the result is the lowest-index non-null line. An empty
        // vector, or one holding only nulls, gives null.
        for (int index = 0; index < telephonyLineVector.size(); ++index) {
            TelephonyLine telephonyLine = telephonyLineVector.get(index);
            if (telephonyLine != null) {
                return telephonyLine;
            }
        }

        return null;
    }

    protected void onLineChanged() {
    }


    protected void updateLine2() {

        TelephonyLine telephonyLine = getDefaultLine();
        if (telephonyLine != null) {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "updateLine", "updateLine(),telephonyLine: %s",
                    telephonyLine.hashCode());
            // Removing before adding keeps lineObserver registered once on this line, even when
            // updateLine2 runs repeatedly.
            telephonyLine.removeObserver(lineObserver);
            telephonyLine.addObserver(lineObserver);
            // Seeding here means the first observer callback notifies only if the state has moved
            // since this call.
            callForwardState = telephonyLine.getCallForwardState();

        }
    }

    public void addListener(CallActionListener listener) {
        // Duplicates, judged by equals, are ignored, so each listener is notified at most once per
        // event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The local record changes only when a line exists; with no line, the request is dropped and
     * callForwarding keeps its old value. The record is set as soon as the request is issued, not
     * when the line confirms it.
     */
    public void callForwardToNumber(String phoneNumber) {
        TelephonyLine telephonyLine = getDefaultLine();
        if (telephonyLine != null) {
            telephonyLine.callForwardToNumber(phoneNumber);
            callForwarding = CallForwarding.NUMBER;
            callForwardNumber = phoneNumber;
        }
    }

    public void callForwardToPhoneNumber(PhoneNumber phoneNumber) {
        TelephonyLine telephonyLine = getDefaultLine();
        if (telephonyLine != null) {
            telephonyLine.callForwardToPhoneNumber(phoneNumber);
            // Only Home and Mobile types update the record. Other types are still forwarded on the
            // line but leave callForwarding unchanged.
            if (phoneNumber.getType() == PhoneNumberType.Home) {
                callForwarding = CallForwarding.HOME;
            } else if (phoneNumber.getType() == PhoneNumberType.Mobile) {
                callForwarding = CallForwarding.MOBILE;
            }
        }
    }

    public void callForwardToVoicemail() {
        TelephonyLine telephonyLine = getDefaultLine();
        if (telephonyLine != null) {
            telephonyLine.callForwardToVoicemail();
            callForwarding = CallForwarding.VOICEMAIL;
        }
    }

    /**
     * Each capability query returns false when there is no line or when the line reports no
     * capabilities.
     */
    public boolean canCallForwardToNumber() {
        TelephonyLine telephonyLine = getDefaultLine();
        if (telephonyLine == null) {
            return false;
        }

        TelephonyLineCapabilities telephonyLineCapabilities = telephonyLine.getCapabilities();
        if (telephonyLineCapabilities == null) {
            return false;
        }

        return telephonyLineCapabilities.getCallForwardToNumber();
    }

    public boolean canCallForwardToVoicemail() {
        TelephonyLine telephonyLine = getDefaultLine();
        if (telephonyLine == null) {
            return false;
        }

        TelephonyLineCapabilities telephonyLineCapabilities = telephonyLine.getCapabilities();
        if (telephonyLineCapabilities == null) {
            return false;
        }

        return telephonyLineCapabilities.getCallForwardToVoicemail();
    }

    public boolean canDialVoicemail() {
        TelephonyLine telephonyLine = getDefaultLine();
        if (telephonyLine == null) {
            return false;
        }

        TelephonyLineCapabilities telephonyLineCapabilities = telephonyLine.getCapabilities();
        if (telephonyLineCapabilities == null) {
            return false;
        }

        return telephonyLineCapabilities.getCanDialVoicemail();
    }

    public boolean canDisableCallForwarding() {
        TelephonyLine telephonyLine = getDefaultLine();
        if (telephonyLine == null) {
            return false;
        }

        TelephonyLineCapabilities telephonyLineCapabilities = null;
        if (telephonyLine.getCapabilities() != null) {
            telephonyLineCapabilities = telephonyLine.getCapabilities();
        } else {
            return false;
        }

        if (telephonyLineCapabilities == null) {
            return false;
        }

        return telephonyLineCapabilities.getDisableCallForwarding();
    }

    public void disableCallForward() {
        TelephonyLine telephonyLine = getDefaultLine();
        if (telephonyLine != null) {
            telephonyLine.disableCallForward();
            callForwarding = CallForwarding.DISABLE;
        }
    }

    /**
     * With no line, no failure is reported.
     */
    public boolean isCallForwardFailed() {
        TelephonyLine telephonyLine = getDefaultLine();
        if (telephonyLine != null) {
            return telephonyLine.getCallForwardFailed();
        }
        return false;
    }

    /**
     * Returns an empty string, not null, when there is no line; getCallForwardNumber below does
     * the same.
     */
    public String getCallForwardName() {
        TelephonyLine telephonyLine = getDefaultLine();
        if (telephonyLine != null) {
            return telephonyLine.getCallForwardName();
        }
        return "";
    }

    public String getCallForwardNumber() {
        TelephonyLine telephonyLine = getDefaultLine();
        if (telephonyLine != null) {
            return telephonyLine.getCallForwardNumber();
        }
        return "";
    }

    /**
     * Unlike the string getters, this returns null when there is no line, so callers must check
     * it.
     */
    public PhoneNumberVector getCallForwardNumbers() {
        TelephonyLine telephonyLine = getDefaultLine();
        if (telephonyLine != null) {
            return telephonyLine.getCallForwardNumbers();
        }
        return null;
    }

    /**
     * Reads the live line state, which may differ from the callForwardState field until the
     * observer catches up. It gives Unknown when there is no line.
     */
    public TelephonyCallForwardState getCallForwardState() {
        TelephonyCallForwardState telephonyCallForwardState = TelephonyCallForwardState.Unknown;
        TelephonyLine telephonyLine = getDefaultLine();
        if (telephonyLine != null) {
            telephonyCallForwardState = telephonyLine.getCallForwardState();
        }
        return telephonyCallForwardState;
    }

    /**
     * Answers from the locally recorded request rather than from the line. For example, after
     * callForwardToNumber("1000") it returns "1000" unchanged, while voicemail, mobile, home and
     * disable map to string resources.
     */
    public String getCallForwardingDescription(final Context context) {

        if (callForwarding == CallForwarding.VOICEMAIL) {
            return context.getString(R.string.call_forwarding_voicemail);
        } else if (callForwarding == CallForwarding.MOBILE) {
            return context.getString(R.string.call_forwarding_mobile);
        } else if (callForwarding == CallForwarding.HOME) {
            return context.getString(R.string.call_forwarding_home);
        } else if (callForwarding == CallForwarding.NUMBER) {
            return callForwardNumber;
        } else if (callForwarding == CallForwarding.DISABLE) {
            return context.getString(R.string.call_forwarding_disable_fail);
        }
        return null;
    }

    /**
     * Reads the live line state. Only Voicemail, Mobile, Home and Number count as active; any
     * other state, such as DoNotForward, InProgress or Unknown, counts as inactive.
     */
    public boolean isCallForwardingActive() {
        TelephonyLine telephonyLine = getDefaultLine();

        if (telephonyLine != null) {
            if ((telephonyLine.getCallForwardState() == TelephonyCallForwardState.Voicemail)
                    || (telephonyLine.getCallForwardState() == TelephonyCallForwardState.Mobile)
                    || (telephonyLine.getCallForwardState() == TelephonyCallForwardState.Home)
                    || (telephonyLine.getCallForwardState() == TelephonyCallForwardState.Number)) {
                return true;
            } else {
                return false;
            }
        }
        return false;

    }

    /**
     * Uses the locally recorded request, so it can disagree with isCallForwardingActive, which
     * reads the line.
     */
    public boolean isCallForwardingDisabled() {
        return callForwarding == CallForwarding.DISABLE;
    }

    /**
     * Each notify method calls one callback on every registered listener, in registration order.
     * Forwarded-to-number calls onHoldEnded, voicemail calls onHoldStarted, and disabled calls
     * onTransferRequested.
     */
    protected void notifyForwardedToNumber() {
        for (CallActionListener listener : listeners) {
            listener.onHoldEnded();
        }
    }

    protected void notifyVoicemailForwarding() {
        for (CallActionListener listener : listeners) {
            listener.onHoldStarted();
        }
    }

    protected void notifyForwardingDisabled() {
        for (CallActionListener listener : listeners) {
            listener.onTransferRequested();
        }
    }

    public void removeListener(CallActionListener listener) {
        // A listener that was never added is ignored; otherwise its single entry is removed.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * The kinds of request recorded in callForwarding. NUMBER is the only one whose description
     * comes from callForwardNumber instead of a string resource.
     */
    private enum CallForwarding {
        DISABLE,

        VOICEMAIL,

        MOBILE,

        HOME,

        NUMBER
    }
}
