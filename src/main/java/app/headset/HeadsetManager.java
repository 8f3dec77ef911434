/*
 * Binds to an external headset service app and to the Bluetooth headset profile so that button
 * presses on a connected headset reach the app's listeners. start() registers a package-install
 * receiver and binds the service, then asks the Bluetooth adapter for a headset profile proxy and
 * listens for headset connection changes; stop() undoes this. Whenever a usable headset string
 * (name plus address) and a service Messenger are both known, lockHeadset sends a fixed message
 * sequence to the service, so whichever of the two arrives second triggers it. Replies come back
 * through HeadsetHandler, which forwards button events to buttonSource.
 */
package app.headset;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Observable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.PermissionUtils;
import com.cylarex.jabraservice.Headset;

import java.util.List;

import app.compat.SdkLevels;

/**
 * The app uses the 3rd-party Jabra service for connecting the headset and receiving button events.
 */
public class HeadsetManager
{
    public interface ButtonListener
    {
        void onButtonPressed();
    }

    /**
     * Holds the registered ButtonListeners and is itself a ButtonListener. A press goes only to
     * the last observer in the list, so a newly registered listener takes over until it
     * unregisters, and then the previous one gets presses again. With no listeners the press is
     * dropped.
     */
    public static class ButtonEventSource extends Observable<ButtonListener> implements ButtonListener
    {
        @Override
        public void onButtonPressed()
        {
            // dispatch the event to the most recent observer
            if (!this.mObservers.isEmpty())
            {
                this.mObservers.get(this.mObservers.size() - 1).onButtonPressed();
            }
        }
    }

    /**
     * Handles the replies that the service sends to replyMessenger. Because the class is static,
     * it reaches the manager through the singleton rather than through a field.
     */
    private static class HeadsetHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Read before the switch, but only the status case uses it.
            Bundle bundle = msg.getData();

            // Jabra service message codes: 603 = button event, 601 = unsolicited status
            switch (msg.what)
            {
                case 603:
                    Logger.debug(Logger.LoggerModule.JABRA, HeadsetManager.class, "handleMessage",
                        "MSG_BUTTON_EVENT");

                    // dispatch the Jabra button press to the listeners
                    HeadsetManager.getInstance(JabberApplication.getApplication()).buttonSource
                            .onButtonPressed();
                    break;
                case 601:
                    // The status bundle carries a serialized Headset under this key. A missing
                    // headset, or one that is not yet connected, is ignored.
                    Headset headset = (Headset) bundle.getSerializable("com.cylarex.jabraservice.headset");
                    if (headset != null && headset.connected == Headset.ConnectStatus.CONNECTED)
                    {
                        Logger.debug(Logger.LoggerModule.JABRA, HeadsetManager.class, "handleMessage",
                            "MSG_UNSOLICITED_STATUS connecting2connected");

                        // Once the service reports the headset connected, code 304 with argument 0
                        // and code 350 with argument 2 are sent back to it. Both go through
                        // sendMessageWithArg and therefore through serviceMessenger.
                        HeadsetManager.getInstance(JabberApplication.getApplication()).sendMessageWithArg
                                (304, 0);
                        HeadsetManager.getInstance(JabberApplication.getApplication()).sendMessageWithArg
                                (350, 2);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Package and component of the external service. connectService binds it, and serviceReceiver
     * binds it again when the package is installed.
     */
    private static final String JABRA_SERVICE = "com.cylarex.jabraservice";
    private static final String JABRA_ACTIVITY = "com.cylarex.jabraservice.JabraService";

    /**
     * The single process-wide instance. getInstance creates it with the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static HeadsetManager instance;

    /**
     * Public so that other code can register ButtonListeners. HeadsetHandler pushes button events
     * into it.
     */
    public final ButtonEventSource buttonSource = new ButtonEventSource();

    private final Context context;
    /**
     * Fires when the service package is installed (see serviceFilter) and retries the bind, which
     * covers a start() made before the package existed. The result of this bind is not stored in
     * serviceBound.
     */
    private final BroadcastReceiver serviceReceiver = new com.microsoft.intune.mam.client.content.MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            Logger.debug(Logger.LoggerModule.JABRA, HeadsetManager.this, "mServiceReceiver.onReceive", null);

            HeadsetManager.this.context.bindService(
                    new Intent().setComponent(new ComponentName(JABRA_SERVICE, JABRA_ACTIVITY)),
                    HeadsetManager.this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    };
    /**
     * The headset profile proxy, set and cleared by profileListener. getConnectedHeadsetName reads
     * it and disconnectHeadset closes it.
     */
    private BluetoothProfile headsetProfile;
    /**
     * Receives the proxy requested in connectHeadset. On connect it looks up a headset that is
     * already connected, so a headset connected before start() is handled without waiting for a
     * broadcast.
     */
    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy)
        {
            Logger.debug(Logger.LoggerModule.JABRA, HeadsetManager.this, "mHeadsetListener.onServiceConnected",
                    "proxy = %s", proxy);

            HeadsetManager.this.headsetProfile = proxy;
            HeadsetManager.this.onHeadsetChanged(HeadsetManager.this.getConnectedHeadsetName());
        }

        @Override
        public void onServiceDisconnected(int profile)
        {
            Logger.warning(Logger.LoggerModule.JABRA, HeadsetManager.this, "mHeadsetListener.onServiceDisconnected", null);

            HeadsetManager.this.headsetProfile = null;
            HeadsetManager.this.onHeadsetChanged(null);
        }
    };
    /**
     * Reacts to headset connection-state broadcasts. Any state other than connected clears the
     * headset string, including a missing extra, which defaults to disconnected.
     */
    private final BroadcastReceiver headsetReceiver = new com.microsoft.intune.mam.client.content.MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent)
        {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);

            Logger.debug(Logger.LoggerModule.JABRA, HeadsetManager.this, "mHeadsetReceiver.onReceive",
                    "state = %s", state);

            HeadsetManager.this.onHeadsetChanged(state == BluetoothProfile.STATE_CONNECTED ?
                    HeadsetManager.this.getConnectedHeadsetName() : null);
        }
    };
    /**
     * Name and address of the current headset, or null. lockHeadset and unlockHeadset do nothing
     * while it is null.
     */
    private String headsetAddress;
    /**
     * Both callbacks go through onServiceChanged, so the Messenger is either rebuilt from the new
     * binder or cleared.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Logger.debug(Logger.LoggerModule.JABRA, HeadsetManager.this, "mServiceConnection.onServiceConnected", null);

            HeadsetManager.this.onServiceChanged(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Logger.warning(Logger.LoggerModule.JABRA, HeadsetManager.this, "mServiceConnection.onServiceDisconnected", null);

            HeadsetManager.this.onServiceChanged(null);
        }
    };
    /**
     * True only if the bind in connectService succeeded; disconnectService unbinds only in that
     * case.
     */
    private boolean serviceBound;
    /**
     * Messenger to the bound service; it is null until the service connects and after it
     * disconnects.
     */
    private Messenger serviceMessenger;
    /**
     * Guards start and stop so that setup and teardown each run once per cycle.
     */
    private boolean started;
    /**
     * Set as replyTo on every outgoing message, so the service answers into HeadsetHandler.
     */
    private final Messenger replyMessenger = new Messenger(new HeadsetHandler());
    private final IntentFilter headsetFilter =
            new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    /**
     * Matches package-added broadcasts for the service package only; the constructor fills it in.
     */
    private final IntentFilter serviceFilter = new IntentFilter();

    private HeadsetManager(Context context)
    {
        this.context = context;
        // Flag 0 is a literal pattern, so only the exact package name matches.
        this.serviceFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        this.serviceFilter.addDataScheme("package");
        this.serviceFilter.addDataSchemeSpecificPart(JABRA_SERVICE, 0);
    }

    private void connectHeadset()
    {
        Logger.debug(Logger.LoggerModule.JABRA, this, "connectHeadset", null);

        try
        {
            // The proxy arrives asynchronously in profileListener, and the receiver then follows
            // later connection changes. If either call throws a SecurityException, it is logged
            // and any remaining step is not run.
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(this.context, this.profileListener,
                    BluetoothProfile.HEADSET);
            this.context.registerReceiver(this.headsetReceiver, this.headsetFilter);
        }
        catch (SecurityException e)
        {
            Logger.debug(Logger.LoggerModule.JABRA, this, "connectHeadset", e.getMessage());
            e.printStackTrace();
        }
    }

    private void connectService()
    {
        // The install receiver is registered first, so a bind that fails because the package is
        // absent can be retried once the package is installed.
        this.context.registerReceiver(this.serviceReceiver, this.serviceFilter);

        this.serviceBound = this.context.bindService(new Intent()
                        .setComponent(new ComponentName(JABRA_SERVICE, JABRA_ACTIVITY)),
                this.serviceConnection, Context.BIND_AUTO_CREATE);
        Logger.debug(Logger.LoggerModule.JABRA, this, "connectService",
                "connectService, service bind result = " + this.serviceBound);
    }

    private void disconnectHeadset()
    {
        Logger.debug(Logger.LoggerModule.JABRA, this, "disconnectHeadset", null);

        try
        {
            // Any exception here is logged and swallowed, for example unregistering a receiver
            // that connectHeadset never registered.
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, this.headsetProfile);
            this.context.unregisterReceiver(this.headsetReceiver);
        }
        catch (Exception e)
        {
            Logger.debug(Logger.LoggerModule.JABRA, this, "disconnectHeadset", e.getMessage());

            e.printStackTrace();
        }
    }

    private void disconnectService()
    {
        Logger.debug(Logger.LoggerModule.JABRA, this, "disconnectService", null);

        if (this.serviceBound)
        {
            this.context.unbindService(this.serviceConnection);
        }

        this.context.unregisterReceiver(this.serviceReceiver);
    }

    /**
     * Returns the first connected device on the headset profile as its name, a space and its
     * Bluetooth address. Returns null when there is no proxy, no connected device or no name, or
     * when the name is excluded.
     */
    private String getConnectedHeadsetName()
    {
        String headsetName = null;

        if (this.headsetProfile != null)
        {
            List<BluetoothDevice> connectedList = this.headsetProfile.getConnectedDevices();
            if (connectedList != null && !connectedList.isEmpty())
            {
                BluetoothDevice device = connectedList.get(0);
                if (device != null)
                {
                    String deviceName = device.getName();
                    // The negative lookahead rejects names that begin with any of the three listed
                    // prefixes; every other name matches, including an empty one.
                    if (deviceName != null )
                    {
                        // these Jabra models are not handed over to the Jabra service
                        if (deviceName.matches("^(?!Jabra Motion|Jabra Supreme UC|Jabra Stealth).*$"))
                            headsetName = deviceName + " " + device.getAddress();
                    }
                }
            }
        }

        return headsetName;
    }


    /**
     * Synchronized lazy creation. The first caller's context supplies the application context, and
     * the argument is ignored on later calls.
     */
    public static synchronized HeadsetManager getInstance(Context context)
    {
        if (HeadsetManager.instance == null)
        {
            HeadsetManager.instance = new HeadsetManager(context.getApplicationContext());
        }

        return HeadsetManager.instance;
    }

    /**
     * Bluetooth counts as supported when an adapter exists and, from the S platform level on, the
     * Bluetooth runtime permissions are also granted. Both start and stop check it first.
     */
    private boolean isBluetoothSupported()
    {
        boolean supported = (BluetoothAdapter.getDefaultAdapter() != null);

        if (SdkLevels.isAtLeastS) {
            supported = supported && PermissionUtils.hasPermissions(context, PermissionUtils.bluetoothPermissions);
        }

        Logger.debug(Logger.LoggerModule.JABRA, this, "isBluetoothSupported", String.valueOf(supported));

        return supported;
    }

    /**
     * Sends code 300, then code 500 carrying the headset string under the service's address key,
     * then code 502, in that order. It runs only when both the headset string and the Messenger
     * are set, which is why both onHeadsetChanged and onServiceChanged call it.
     */
    private void lockHeadset()
    {
        if (this.headsetAddress != null && this.serviceMessenger != null)
        {
            Logger.debug(Logger.LoggerModule.JABRA, this, "lockHeadset", null);

            // message codes of the Jabra service protocol
            sendSimpleMessage(300);

            sendMessageWithData(500, "com.cylarex.jabraservice.headsetaddress",
                this.headsetAddress);

            sendSimpleMessage(502);
        }
    }

    /**
     * Stores the new headset string, which is null on disconnect, and locks only when one is
     * present. A disconnect sends nothing to the service.
     */
    private void onHeadsetChanged(String headset)
    {
        Logger.debug(Logger.LoggerModule.JABRA, this, "onHeadsetChanged", "headset = %s", headset);

        this.headsetAddress = headset;
        if (headset != null)
        {
            lockHeadset();
        }
    }

    /**
     * The old Messenger is cleared before the new binder is wrapped, so a disconnect leaves it
     * null and the lock and unlock methods then skip sending.
     */
    private void onServiceChanged(IBinder service)
    {
        Logger.debug(Logger.LoggerModule.JABRA, this, "onServiceChanged", "service = %s", service);

        this.serviceMessenger = null;
        if (service != null)
        {
            this.serviceMessenger = new Messenger(service);
            lockHeadset();
        }
    }

    private void sendSimpleMessage(int code)
    {
        sendMessageWithArg(code, 0);
    }

    private void sendMessageWithArg(int code, int arg)
    {
        sendMessageToRemote(code, arg, null);
    }

    /**
     * Builds a Message with what set to code and arg1 set to arg, then attaches the optional
     * bundle and the reply Messenger. A RemoteException is only logged. serviceMessenger must be
     * non-null when this is called.
     */
    private void sendMessageToRemote(int code, int arg, Bundle bundle)
    {
        try
        {
            Message message = Message.obtain(null, code, arg, 0);
            message.setData(bundle);
            message.replyTo = this.replyMessenger;
            this.serviceMessenger.send(message);

            Logger.debug(Logger.LoggerModule.JABRA, this, "sendMessageToRemote", "what = %s, arg1 = %s, data = %s",
                    code, arg, bundle);
        }
        catch (RemoteException exception)
        {
            Logger.debug(Logger.LoggerModule.JABRA, this, "sendMessageToRemote", "failed = RemoteException");
        }
    }

    private void sendMessageWithData(int code, String key, String value)
    {
        Bundle data = new Bundle();
        data.putString(key, value);
        sendMessageToRemote(code, 0, data);
    }

    /**
     * Sends code 306, then code 302, while both the headset string and the Messenger are known.
     * stop() calls it before releasing the proxy and unbinding the service.
     */
    private void unlockHeadset()
    {
        if (this.headsetAddress != null && this.serviceMessenger != null)
        {
            Logger.debug(Logger.LoggerModule.JABRA, this, "unlockHeadset", null);

            sendMessageWithArg(306, 0);
            sendSimpleMessage(302);
        }
    }

    /**
     * Connects the service side before the headset side. Calls made while already started do
     * nothing.
     */
    public void start()
    {
        if (this.isBluetoothSupported() && !this.started)
        {
            Logger.debug(Logger.LoggerModule.JABRA, this, "start", null);

            this.started = true;
            connectService();
            connectHeadset();
        }
    }

    public void stop()
    {
        if (this.isBluetoothSupported() && this.started)
        {
            Logger.debug(Logger.LoggerModule.JABRA, this, "stop", null);

            // Unlocking runs before the profile proxy is closed and the service is unbound, so its
            // messages still have a connection to go over.
            this.started = false;
            unlockHeadset();
            disconnectHeadset();
            disconnectService();
        }
    }
}
