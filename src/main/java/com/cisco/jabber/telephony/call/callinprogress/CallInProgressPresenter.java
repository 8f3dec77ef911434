/*
 * Drives the in-progress call screen from telephony events. start() fetches the telephony
 * controller, pushes the display rotation to it and registers this object for call-state and
 * conversation callbacks; stop() drops both registrations. The presenter tracks one active
 * conversation (its id plus its delegate) and reports screen changes through PresenterView. When
 * the conversation list changes, it recomputes whether a second-call bar should show. If the
 * active conversation was removed, it switches to the next ongoing one or tells the view that none
 * is left. Registration changes, park-slot failures and resumes are published on the default
 * EventBus, and start() must run before any method that touches the controller.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import app.state.model.IndexHolder;
import app.state.model.NamedCount;
import app.telephony2.TelephonyServiceListener;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyAuthenticationStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversation;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipant;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationRequestFailureReasonCode;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.audio.AudioServiceManager;
import com.cisco.jabber.service.telephony.CallStateListener;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.utils.Logger;
import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class CallInProgressPresenter implements TelephonyServiceListener, CallStateListener.CallStateObserver {
	/**
	 * Bound to the main looper, so work posted from switchIfRemoved runs later on the main thread
	 * rather than inside the listener callback.
	 */
	final private Handler mainHandler = new Handler(Looper.getMainLooper());
	final private PresenterView callback;
	final private Activity activity;
	/**
	 * Starts empty, so no conversation id matches it until setActiveConversation runs.
	 */
	private String activeConvId = "";
	private TelephonyConversationDelegate activeConversation;

	/**
	 * Null until start() assigns it; methods that call it without a null check depend on start()
	 * having run first.
	 */
	private TelephonyController telephonyService;

	CallInProgressPresenter(final Activity callInProgessActivity, final PresenterView view) {
		this.activity = callInProgessActivity;
		this.callback = view;
	}

	/**
	 * Despite its name, this registers the presenter as a conversation listener; start() calls it
	 * and removeConversationListener undoes it.
	 */
	private void clearServiceListener() {
		if (this.telephonyService != null) {
			this.telephonyService.addConversationListener(this);
		}
	}

	/**
	 * Looks for the active id among the removed conversations. On the first match it posts one
	 * task and breaks, so each change posts at most one switch; with no match nothing happens.
	 */
	private void switchIfRemoved(TelephonyConversationVector removedConvs) {
		for (int i = 0; i < removedConvs.size(); i++) {
			TelephonyConversation conv = removedConvs.get(i);
			if (activeConvId != null && activeConvId.equals(conv.getConversationId())) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Queried when the task runs, not when it is posted, so it reflects the
						// list at that moment; a null or empty id means no conversation remains.
						String nextId = telephonyService.getNextConversationId();
						Logger.debug(Logger.LoggerModule.TELEPHONY, this,
								"onLocalConversationsChanged", "getNextConvId %s", nextId);
						if (TextUtils.isEmpty(nextId)) {
							callback.onNoConversationLeft();
						} else {
							switchConversation(nextId);
						}
					}
				});
				break;
			}
		}
	}

	/**
	 * Returns true only when the four translated numbers are all equal, i.e. both calls run
	 * between the same number and itself; a missing participant or number gives false. Example:
	 * active 1000→1000 and other 1000→1000 gives true, while other 1000→2000 fails the last equals
	 * and gives false.
	 */
	private boolean isSelfCall(TelephonyConversationDelegate activeCall, TelephonyConversationDelegate call) {
		TelephonyConversationParticipant callerOfActiveCall = activeCall.getCaller();
		TelephonyConversationParticipant callTargetOfActiveCall = activeCall.getCallTarget();
		TelephonyConversationParticipant callerOfCall = call.getCaller();
		TelephonyConversationParticipant callTargetOfCall = call.getCallTarget();
		if (callerOfActiveCall == null || callerOfCall == null || callTargetOfActiveCall == null || callTargetOfCall == null) {
			return false;
		}
		String callerNumberOfActiveCall = callerOfActiveCall.getTranslatedNumber();
		String callerNumberOfCall = callerOfCall.getTranslatedNumber();
		String callTargetNumberOfActiveCall = callTargetOfActiveCall.getTranslatedNumber();
		String callTargetNumberOfCall = callTargetOfCall.getTranslatedNumber();

		// The chain compares active caller to other caller, other caller to active target, then
		// active target to other target, so all four must match; equals against a null final
		// number returns false.
		if (callerNumberOfActiveCall != null && callerNumberOfCall != null && callTargetNumberOfActiveCall != null && callTargetNumberOfActiveCall != null &&
			callerNumberOfActiveCall.equals(callerNumberOfCall) &&
			callerNumberOfCall.equals(callTargetNumberOfActiveCall) &&
			callTargetNumberOfActiveCall.equals(callTargetNumberOfCall)
			) {
			return true;
		}
		return false;
	}

	private void removeConversationListener() {
		if (telephonyService != null) {
			telephonyService.removeConversationListener(this);
		}
	}

	/**
	 * Both fields are set together so the id and the delegate always describe the same
	 * conversation.
	 */
	private void setActiveConversation(String convId) {
		activeConvId = convId;
		activeConversation = telephonyService.getOrCreateDelegateById(convId);
	}

	/**
	 * Shows the bar only when more than one ongoing conversation exists and the other one is not a
	 * self call; otherwise the bar is hidden with a null id.
	 */
	private void updateSecondCallBar() {
		List<String> convIds = telephonyService.getOngoingConversationIds();
		boolean hasOtherCall = convIds.size() > 1;
		if (hasOtherCall) {
			String secondId = null;
			// There is no break, so with several other calls the last id in list order that
			// differs from the active one wins, e.g. [A, B, C] with A active picks C.
			for (String convId : convIds) {
				if (convId != null && !convId.equals(activeConvId)) {
					secondId = convId;
				}
			}
			Logger.debug(Logger.LoggerModule.TELEPHONY, this, "secondCall", "convId %s", secondId);
			TelephonyConversationDelegate call = telephonyService.getOrCreateDelegateById(secondId);

			// Needs activeConversation set, which happens through switchConversation.
			boolean isSelfCall = isSelfCall(activeConversation, call);
			if (!isSelfCall) {
				Logger.debug(Logger.LoggerModule.TELEPHONY, this, "secondCall", "not self call, show redBar with %s", secondId);
				callback.showSecondCallBar(true, secondId);
			} else {
				callback.showSecondCallBar(false, null);
			}
		} else {
			callback.showSecondCallBar(false, null);
		}
	}

	@Override
	public void onCapabilitiesChanged(boolean b, boolean b1) {

	}

	@Override
	public void onStateChanged(int i) {

	}

	/**
	 * Republishes the registration flag and string as a NamedCount with count 3 when the flag is
	 * true and 4 when false; nothing else here reacts to it.
	 */
	@Override
	public void onRegistrationChanged(boolean b, String s) {
		NamedCount event;
		if (b) {
			event = new NamedCount(s, 3);
		} else {
			event = new NamedCount(s, 4);
		}
		EventBus.getDefault().post(event);
	}

	@Override
	public void onConversationListChanged(TelephonyConversationVector telephonyConversationVector, TelephonyConversationVector telephonyConversationVector1) {
		Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onLocalConversationsChanged", "added %s, removed %s",
				String.valueOf(telephonyConversationVector.size()), String.valueOf(telephonyConversationVector1.size()));
		// The bar refresh runs first with the current active id; if the active call was removed,
		// the posted switch refreshes the bar again after changing the id.
		updateSecondCallBar();
		switchIfRemoved(telephonyConversationVector1);
	}

	/**
	 * events listening from telephony services
	 */
	@Override
	public void onServiceReset() {
	}

	@Override
	public void onAuthenticationChanged(TelephonyAuthenticationStatus telephonyAuthenticationStatus) {

	}

	@Override
	public void onConnectionFailed(TelephonyDeviceConnectionFailureReason telephonyDeviceConnectionFailureReason) {

	}

	@Override
	public void onConnectionStatusChanged2(TelephonyDeviceConnectionStatus telephonyDeviceConnectionStatus) {

	}

	@Override
	public void onLineCountChanged(int lineCount) {

	}

	@Override
	public void onConversationsChanged(TelephonyConversationVector possibleClosed, TelephonyConversationVector possibleActive) {

	}

	public interface PresenterView {
		void onConversationSwitched(String newCall);

		void onNoConversationLeft();

		void showSecondCallBar(boolean toShow, String secondId);
	}

	/**
	 * stop listening for call state and conversation changes
	 */
	public void stop() {
		// Mirrors start(): removes the call-state listener and then the conversation listener.
		CallStateListener.getInstance().removeListener(this);
		removeConversationListener();
	}

	/**
	 * Display names equal to Park Number, voicemail or Conference, ignoring case, are returned
	 * unchanged; any other name is wrapped, e.g. "Front Desk" becomes "Call with Front Desk".
	 */
	public String getCallTitle() {
		String title = activeConversation.getDisplayName();
		if (title.equalsIgnoreCase("Park Number") || title.equalsIgnoreCase("voicemail") || title.equalsIgnoreCase("Conference")) {
			return title;
		}
		return String.format("Call with %s", title);
	}

	boolean hasConversation(String conversationId) {
		// A null or empty id short-circuits to false without asking the controller.
		return !TextUtils.isEmpty(conversationId) && telephonyService.getConversationById(conversationId) != null;
	}

	/**
	 * pass the current display rotation to the telephony service
	 */
	public void applyDisplayRotation()
	{
		WindowManager windowManager = activity.getWindowManager();
		// Reads the default display's current rotation and hands it to the controller, the same
		// step start() performs.
		int rotation = windowManager.getDefaultDisplay().getRotation();
		telephonyService.applyCaptureOrientation(rotation);
	}

	void ensureAudioActive() {
		// make sure the audio device is in active state
		boolean isHostedCall = activeConversation.isHostedCall();

		AudioServiceManager audioService = JcfServiceManager.getInstance().getAudioServiceManager();
		// Hosted calls never trigger activation; for other calls activation is requested only when
		// the device is not already active.
		if (!isHostedCall && !audioService.isAudioDeviceActive()) {
			// Request whenever not a hosted call
			audioService.activateAudioDevice();
		}
	}

	/**
	 * resume the conversation with the given id
	 *
	 * @param conversationId id of the conversation to resume
	 */
	void resumeConversation(String conversationId) {
		TelephonyConversation telephonyConversation = telephonyService.getConversationById(conversationId);
		// An id the controller does not know is ignored: no resume and no event.
		if (telephonyConversation != null) {
			Logger.debug(Logger.LoggerModule.TELEPHONY, this, "resumeConversation", "resume to conversation = %s",
					conversationId);
			telephonyConversation.resume();
			// Posted sticky, so EventBus keeps it as the latest IndexHolder and subscribers that
			// register later still receive it.
			EventBus.getDefault().postSticky(new IndexHolder(0));
		}
	}

	@Override
	public void onConversationRequestFailed(TelephonyConversationRequestFailureReasonCode failureReason,
	                                        String conversationId) {
		Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnConversationRequestFailureReasonChanged", "failureReason : %s", failureReason.toString());
		// Only NoParkSlotAvailable is republished, as a NamedCount with the conversation id and
		// count 2; every other reason is only logged.
		if (failureReason == TelephonyConversationRequestFailureReasonCode.NoParkSlotAvailable) {
			EventBus.getDefault().post(new NamedCount(conversationId, 2));
		}
	}

	public void start() {
		// Must come first: the rotation push and the listener registrations below use this
		// controller.
		telephonyService = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
		WindowManager windowManager = activity.getWindowManager();
		int rotation = windowManager.getDefaultDisplay().getRotation();
		telephonyService.applyCaptureOrientation(rotation);

		CallStateListener.getInstance().addListener(this);
		clearServiceListener();
	}

	/**
	 * The active conversation is set before the bar refresh so the refresh excludes the new id,
	 * and the view is told last, once state is consistent.
	 */
	void switchConversation(String nextConvId) {
		Logger.debug(Logger.LoggerModule.TELEPHONY, this, "switchConversation", " switch to %s", nextConvId);
		setActiveConversation(nextConvId);
		updateSecondCallBar();
		callback.onConversationSwitched(nextConvId);
	}
}
