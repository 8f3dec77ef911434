/*
 * Keeps the app's foreground and background status and its network flags, and forwards status and
 * network changes to the system monitor service. Every status change goes through setAppStatus. It
 * records the prior distinct status, stamps the time and informs the service. On a return to the
 * foreground after a background wake-up, it also asks the service manager to refresh its
 * foreground state. The background timer is an exact wake-up alarm set 30 seconds ahead that
 * broadcasts the start_background_alarm action. VPN and dual-VPN flags are only stored for callers
 * to read back.
 */
package app.monitor;

import static com.cisco.jabber.jcf.systemmonitorservicemodule.AppStatus.LeavingBackground;
import static com.cisco.jabber.jcf.systemmonitorservicemodule.AppStatus.WakeUpInBackground;
import static com.cisco.jabber.utils.Logger.LoggerModule.JABBER;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.systemmonitorservicemodule.AppStatus;
import com.cisco.jabber.jcf.systemmonitorservicemodule.NetworkStatus;
import com.cisco.jabber.jcf.systemmonitorservicemodule.SystemMonitorService;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;
import com.microsoft.intune.mam.client.app.MAMPendingIntent;

import app.compat.ActivityFinder;

/**
 * Helper methods for querying and setting the application status.
 */
public class SystemMonitorServiceDelegate {
  private final SystemMonitorService monitorService;
  private AlarmManager alarmManager;
  private PendingIntent alarmIntent;
  private boolean vpnConnected = false;
  private boolean dualVpnEnabled = false;
  private boolean networkReady = false;
  private AppStatus appStatus;
  /**
   * Both statuses start as LeavingBackground, which isAppForeground treats as foreground, so a new
   * delegate reports the app in the foreground.
   */
  private AppStatus previousAppStatus = appStatus = AppStatus.LeavingBackground; //Init to LeavingBackground

  // Time of the last status change, from System.nanoTime()
  private long lastStatusChangeNanos = -1;

  protected SystemMonitorServiceDelegate(final SystemMonitorService service) {
    this.monitorService = service;
    final Context context = JabberApplication.requireInstance();
    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent("start_background_alarm");
    // The one pending intent is kept, so startBackgroundTimer and stopBackgroundTimer act on the
    // same alarm.
    alarmIntent = MAMPendingIntent.getBroadcast(context,0, intent, PendingIntent.FLAG_IMMUTABLE);
  }

  public void enteringBackground() {
    setAppStatus(AppStatus.EnteringBackground);
  }

  public AppStatus getAppStatus() {
    return appStatus;
  }

  public boolean isDualVpnEnabled() {
    return dualVpnEnabled;
  }

  public boolean isVpnConnected() {
    return vpnConnected;
  }

  public void initialize() {
  }

  public boolean isEnteringBackground() {
    Logger.info(JABBER, this, "isAppBackground", "app is %s", appStatus);
    return (appStatus == AppStatus.EnteringBackground);
  }

  public boolean isWakeUpInBackground() {
    Logger.info(JABBER, this, "isAppBackground", "app is: " + appStatus);
    return (appStatus == AppStatus.WakeUpInBackground);
  }

  public boolean isAppForeground() {
    Logger.info(JABBER, this, "isAppForeground", "app is %s", appStatus);
    return (appStatus == AppStatus.LeavingBackground);
  }

  public void enterForeground() {
    setAppStatus(AppStatus.LeavingBackground);
  }

  public void setAppStatus(final AppStatus newStatus) {
    // The previous status changes only when the status differs. So WakeUpInBackground followed by
    // LeavingBackground twice leaves WakeUpInBackground as the previous status, and the refresh
    // below runs on both calls.
    if (appStatus != newStatus) {
      previousAppStatus = appStatus;
    }

    appStatus = newStatus;
    // The timestamp and the service update happen even when the status is unchanged.
    lastStatusChangeNanos = System.nanoTime();
    monitorService.setAppStatus(newStatus);

    Logger.info(JABBER, this, "setAppStatus", "CurrentAppStatus %s, PrevousAppStatus %s", newStatus, previousAppStatus);
    // Returning to the foreground after a wake-up in the background
    if ((newStatus == LeavingBackground) && (previousAppStatus == WakeUpInBackground)) {
      JcfServiceManager.getInstance().refreshForegroundState();
    }
  }

  private static final Long backgroundTimeoutMs = 30000L; // 30 Second timeout for the back ground.

  public void setDualVpnEnabled(final boolean enabled) {
    dualVpnEnabled = enabled;
    Logger.info(JABBER, this, "setDualVpnEnabled", "setDualVpnEnabled %b", enabled);
    Log.i("SystemMonitorServiceDelegate", "setDualVpnEnabled: " + dualVpnEnabled);
  }

  public void setVpnConnected(final boolean vpnConnected) {
    this.vpnConnected = vpnConnected;
    Logger.info(JABBER, this, "setVpnConnected", "setVpnConnected %b", vpnConnected);
  }

  public void startBackgroundTimer() {
    // Cancelling first leaves at most one pending alarm, and each start moves the deadline to 30
    // seconds from now.
    stopBackgroundTimer();
    Logger.debug(JABBER, this, "startJabberBackgroundTimer", "timer start");
    if (alarmManager != null && alarmIntent != null) {
      // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device when
      // the alarm fires.
      ActivityFinder.setExactAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (backgroundTimeoutMs), alarmIntent);
    }
  }

  public void stopBackgroundTimer() {
    Logger.debug(JABBER, this, "stopJabberBackgroundTimer", "timer stop");
    if (alarmManager != null && alarmIntent != null) {
      alarmManager.cancel(alarmIntent);
    }
  }

  public void suspend() {
    setAppStatus(AppStatus.BeingSuspended);
  }

  public void wakeUpInBackground(){ setAppStatus(WakeUpInBackground); }

  /** Tells the framework whether the device has a network. */
  public void setNetworkAvailable(final boolean available) {
    monitorService.setNetworkStatus(available ? NetworkStatus.Online : NetworkStatus.Offline);
  }

  /** Tells the framework that the device's IP address changed. */
  public void notifyIpAddressChanged() {
    monitorService.notifyIPAddressChanged();
  }

  /** Forgets that the network was ready, so the next connectivity report counts again. */
  public void resetNetworkState() {
    setNetworkReady(false);
  }

  public void setNetworkReady(final boolean ready) {
    networkReady = ready;
    Logger.info(JABBER, this, "setNetworkReady", "setNetworkReady %b", ready);
  }
}
