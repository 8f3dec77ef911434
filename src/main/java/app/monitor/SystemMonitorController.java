/*
 * Connects the app to the system monitor service. When the service is ready, this code hands over
 * a shortened device identifier, starts listening for connectivity and proxy broadcasts, and
 * applies the proxy settings. The service is looked up lazily and kept in payload. One delegate
 * wrapping that service is built on the first request and reused. Proxy-change broadcasts reapply
 * the proxy environment, while connectivity broadcasts go to the NetworkReceiver handling.
 */
package app.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.provider.Settings;

import app.service.ServiceComponent;
import com.cisco.jabber.app.NetworkReceiver;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemmonitorservicemodule.SystemMonitorService;
import com.cisco.jabber.proxies.ProxyUtils;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

public class SystemMonitorController extends ServiceComponent<SystemMonitorService> {
  private SystemMonitorService getService() {
    // The lookup runs only while payload is null, so later calls reuse the same service object.
    if (payload == null)
    {
      payload = SFHelper.getSystemMonitorService();
    }
    return payload;
  }

  public SystemMonitorController(final JcfServiceManager serviceManager) {
    super(serviceManager);
  }

  @Override
  protected void initialize() {
  }

  @Override
  public void onServiceReady() {
    super.onServiceReady();
    final String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    if (id != null) {
      final String androidId;

      // The identifier is cut to its first 12 characters: a 16-character id becomes 12, and an id
      // of 12 or fewer characters is used whole.
      if (id.length() > 12) {
        androidId = id.substring(0, 12);
      } else {
        androidId = id;
      }

      Logger.info(Logger.LoggerModule.JABBER, this, "android_id =%s", androidId);
      getService().setUniqueHardwareIdentifier(androidId);
    }

    // Listening starts only once the service is ready, so no connectivity or proxy change is seen
    // here before that.
    registerConnectivityReceiver();
    ProxyUtils.setProxyEnv();
  }

  private void registerConnectivityReceiver() {
    final IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    filter.addAction(Proxy.PROXY_CHANGE_ACTION);
    context.registerReceiver(receiver, filter);
  }

  public SystemMonitorServiceDelegate getDelegate() {
    // The delegate is created once, on the first call; initialize runs only at creation.
    if (delegate == null) {
      delegate = new SystemMonitorServiceDelegate(getService());
      delegate.initialize();
    }
    return delegate;
  }

  private SystemMonitorServiceDelegate delegate;
  private final BroadcastReceiver receiver = new NetworkReceiver() {
    @Override
    public void onMAMReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // Actions are matched ignoring case; only connectivity actions reach the base handler, and
      // any other action is dropped.
      if (Proxy.PROXY_CHANGE_ACTION.equalsIgnoreCase(action)) {
        ProxyUtils.setProxyEnv();
      } else if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(action)) {
        super.onMAMReceive(context, intent);
      }
    }
  };
}
