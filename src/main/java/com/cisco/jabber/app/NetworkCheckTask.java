/*
 * A timer task that waits for DNS servers to appear before it reports a network change. The owning
 * timer runs it repeatedly. Each run asks NetworkUtils for the DNS server list. Once that list is
 * non-empty, or on the third empty run, it passes the active network info and the original intent
 * to the receiver callback and cancels the timer. The timer passed in must be the one that
 * schedules this task, or the cancellation will not stop it.
 */
package com.cisco.jabber.app;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.NetworkUtils;

import java.util.Timer;
import java.util.TimerTask;

class NetworkCheckTask extends TimerTask {
  private Timer timer = null;
  private NetworkReceiver callback = null;
  private Context context = null;
  private Intent intent = null;
  /**
   * Starts at 1 so it numbers the current attempt in the log.
   */
  private int tryCount = 1;

  NetworkCheckTask(Timer timer, NetworkReceiver callback, Context context, Intent intent) {
    this.timer = timer;
    this.callback = callback;
    this.context = context;
    this.intent = intent;
  }

  @Override
  public void run() {

    String dnsServerList = NetworkUtils.getDNSServerList();
    if (!TextUtils.isEmpty(dnsServerList)) {
      NetworkInfo activeNetworkInfo = NetworkUtils.getActiveNetworkInfo();
      callback.notifyIpChangedToSystemService(context, activeNetworkInfo, intent);
      // Timer.cancel stops future runs; this run still finishes normally.
      timer.cancel();
    } else {
      Logger.info(Logger.LoggerModule.JABBER, NetworkCheckTask.class, "run()",
          "ActiveNetworkInfo: Cannot get DNS Servers. TryCount = " + tryCount);
      // Give up waiting for DNS servers after the third attempt
      if (tryCount >= 3) {
        NetworkInfo activeNetworkInfo = NetworkUtils.getActiveNetworkInfo();
        callback.notifyIpChangedToSystemService(context, activeNetworkInfo, intent);
        timer.cancel();
      }
      // Trace with an empty list: runs 1 and 2 only log and increment; run 3 reaches tryCount 3,
      // reports and cancels.
      tryCount++;
    }
  }
}
