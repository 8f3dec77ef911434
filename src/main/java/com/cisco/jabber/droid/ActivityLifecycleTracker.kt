/*
 * Tracks activities through lifecycle callbacks. It keeps an atomic count of started activities
 * for the foreground check and a weak reference to the most recently resumed activity. Start and
 * stop update the count, then ask the service manager to refresh its foreground state. Resume sets
 * the current activity, and stop clears it only if it is still that same activity.
 */
package com.cisco.jabber.droid

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.cisco.jabber.app.BaseJabberActivity
import com.cisco.jabber.app.upgrade.ForceUpgradeManager
import com.cisco.jabber.app.upgrade.IpChangedEvent
import com.cisco.jabber.service.JcfServiceManager
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

internal object ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
	private val startedActivityCount: AtomicInteger = AtomicInteger(0)
	/**
	 * Weak, so a tracked activity can still be collected once it is gone.
	 */
	private var currentActivityRef: WeakReference<Activity>? = null

	val currentActivity: Activity?
		get() = currentActivityRef?.get()

	val hasStartedActivities: Boolean
		get() = startedActivityCount.get() > 0

	override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
		if (activity is BaseJabberActivity) {
			ForceUpgradeManager.handleEvent(0)
		}
	}

	override fun onActivityDestroyed(activity: Activity) = Unit

	override fun onActivityPaused(activity: Activity) = Unit

	override fun onActivityResumed(activity: Activity) {
		currentActivityRef = WeakReference(activity)
		if (activity is BaseJabberActivity) {
			ForceUpgradeManager.handleEvent(1)
		}
	}

	override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

	override fun onActivityStarted(activity: Activity) {
		startedActivityCount.incrementAndGet()
        JcfServiceManager.getInstance().refreshForegroundState()
	}

	override fun onActivityStopped(activity: Activity) {
		startedActivityCount.decrementAndGet()
        JcfServiceManager.getInstance().refreshForegroundState()
		// The identity check keeps a newer resumed activity from being cleared when an older one
		// stops late.
		if (currentActivityRef?.get() === activity) {
			currentActivityRef = null
		}
	}

	/**
	 * Runs on the main thread and acts only when the current activity is of the base activity
	 * type, passing 1, as onActivityResumed does.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(event: IpChangedEvent?) {
		if (event != null) {
			if (JabberApplication.getCurrentActivity() is BaseJabberActivity) {
				ForceUpgradeManager.handleEvent(1)
			}
		}
	}

}
