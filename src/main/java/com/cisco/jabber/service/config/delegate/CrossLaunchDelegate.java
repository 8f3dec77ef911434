/*
 * Keeps a set of Android components on or off to match cross-launch config, and tells callers
 * whether a given URI scheme or feature may be handled. Each protocol's state is the global
 * DisableCrossLaunch switch combined with that protocol's own flag, which defaults to TRUE. The IM
 * group (plus share) is then forced off when IM is blocked or disabled, and the call group is
 * forced off when telephony is disabled. registerListener subscribes to EventBus and watches the
 * config keys so onEvent can refresh the changed protocols, and unregisterListener undoes both.
 * The rate-limit getters return a {count, time} pair read from config, with defaults.
 */
package com.cisco.jabber.service.config.delegate;

import android.text.TextUtils;

import androidx.annotation.Size;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.JabberUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import app.config.ConfigManager;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CrossLaunchDelegate
{
    /**
     * Config source read by the enablement checks and rate-limit getters; IM and telephony state
     * come from the service manager's config manager instead.
     */
    private final ConfigManager configStore;

    /**
     * Maps each config key that toggles a protocol to the component name passed to
     * setComponentEnabled; its key set decides what refreshAllProtocols toggles and what
     * refreshProtocol accepts.
     */
    private Map<String, String> protocolUris = new HashMap<String, String>();

    /**
     * Fixed {3, 15} pair returned by getRateLimit; it is not read from config, unlike the
     * per-protocol getters whose defaults it matches.
     */
    private int[] rateLimit = {
            3,
            15
    };

    private int retryLimit = 5;

    /**
     * The map is filled here so refresh calls work right after construction; no component is
     * touched and no listener is registered until refresh or registerListener is called.
     */
    public CrossLaunchDelegate(ConfigManager store) {
        configStore = store;
        initProtocolMap();
    }

    /**
     * Forces the five call components off whatever their flags say; callers run it after the
     * per-key pass so a telephony block beats an enabled flag.
     */
    private void disableCallProtocols() {
        JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get("EnableTelProtocol"), false);
        JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get("EnableCiscoTelProtocol"), false);
        JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get("EnableClickToCallProtocol"), false);
        JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get("EnableSIPProtocol"), false);
        JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get("EnableJabberPhoneProtocol"), false);
    }

    /**
     * The share component is switched off together with the four IM components, so blocking IM
     * also blocks share.
     */
    private void disableImProtocols() {
        JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get("EnableIMProtocol"), false);
        JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get("EnableXMPPProtocol"), false);
        JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get("EnableCiscoIMProtocol"), false);
        JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get("EnableIMTOProtocol"), false);
        JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get("EnableShareProtocol"), false);
    }

    /**
     * Keys here must match the keys watched in registerListener and checked in onEvent; a key
     * absent from this map makes refreshProtocol return without doing anything.
     */
    private void initProtocolMap() {
        protocolUris.put("EnableTelProtocol", "com.cisco.jabber.signin.crosslaunch.call.tel");
        protocolUris.put("EnableCiscoTelProtocol", "com.cisco.jabber.signin.crosslaunch.call.ciscotel");
        protocolUris.put("EnableClickToCallProtocol", "com.cisco.jabber.signin.crosslaunch.call.clicktocall");
        protocolUris.put("EnableSIPProtocol", "com.cisco.jabber.signin.crosslaunch.call.sip");
        protocolUris.put("EnableJabberPhoneProtocol", "com.cisco.jabber.signin.crosslaunch.call.jabberphone");
        
        protocolUris.put("EnableIMProtocol", "com.cisco.jabber.signin.crosslaunch.im.im");
        protocolUris.put("EnableXMPPProtocol", "com.cisco.jabber.signin.crosslaunch.im.xmpp");
        protocolUris.put("EnableCiscoIMProtocol", "com.cisco.jabber.signin.crosslaunch.im.ciscoim");
        protocolUris.put("EnableIMTOProtocol", "com.cisco.jabber.signin.crosslaunch.im.imto");
        
        protocolUris.put("EnableShareProtocol", "com.cisco.jabber.signin.crosslaunch.share");
        protocolUris.put("EnableProvisionProtocol", "com.cisco.jabber.signin.crosslaunch.provision");
        protocolUris.put("EnableStatusProtocol", "com.cisco.jabber.signin.crosslaunch.status");
        protocolUris.put("EnableCiscoChatProtocol", "com.cisco.jabber.signin.crosslaunch.addcontact");
    }

    /**
     * Boolean.parseBoolean accepts "true" in any case and reads every other text as false, so a
     * missing protocol key (default "TRUE") counts as enabled unless DisableCrossLaunch is true.
     * Example: DisableCrossLaunch "true" with EnableTelProtocol "TRUE" gives false. IM and
     * telephony state are not consulted here.
     */
    private boolean isProtocolEnabled(String protocolName) {
        return !Boolean.parseBoolean(configStore.getConfig("DisableCrossLaunch", "FALSE"))
                && Boolean.parseBoolean(configStore.getConfig(protocolName, "TRUE"));
    }

    /**
     * The kill switch is read once and applied to every mapped component before the group
     * overrides; the overrides must come after the loop, or the loop would turn the blocked
     * components back on.
     */
    private void refreshAllProtocols() {
        Collection<String> protocols = protocolUris.keySet();
        boolean disableCrossLaunch = Boolean.parseBoolean(configStore.getConfig("DisableCrossLaunch", "FALSE"));

        for (String protocol :protocols) {
            boolean protocolEnabled = !disableCrossLaunch
                    && Boolean.parseBoolean(configStore.getConfig(protocol, "TRUE"));
            JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get(protocol), protocolEnabled);
        }

        // IM blocked, or IM not enabled, turns off the four IM components and share.
        if(JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImBlocked() || !JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled()) {
            disableImProtocols();
        }

        // Telephony disabled turns off the five call components, including the Jabber phone one.
        if(JcfServiceManager.getInstance().getConfigManager().getImDelegate().isTelephonyDisabled()) {
            disableCallProtocols();
        }
    }

	/**
	 * Single-key version of refreshAllProtocols: the component is first set from config, then set
	 * off again if it belongs to a blocked group, so setComponentEnabled may be called twice for
	 * one key.
	 */
	private void refreshProtocol(String protocol) {
		if (!protocolUris.containsKey(protocol)) {
			return;
		}
		JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get(protocol), isProtocolEnabled(protocol));

		if(JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImBlocked() || !JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled()) {
			if("EnableIMProtocol".equals(protocol) ||
					"EnableXMPPProtocol".equals(protocol) ||
					"EnableCiscoIMProtocol".equals(protocol) ||
					"EnableIMTOProtocol".equals(protocol) ||
					"EnableShareProtocol".equals(protocol)) {

				JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get(protocol), false);
			}
		}

		// Only the five call keys are affected here; for any other key this block does nothing.
		if(JcfServiceManager.getInstance().getConfigManager().getImDelegate().isTelephonyDisabled()) {
			if("EnableTelProtocol".equals(protocol)){
				JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get(protocol), false);
			}else if("EnableCiscoTelProtocol".equals(protocol)){
				JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get(protocol), false);
			}else if("EnableClickToCallProtocol".equals(protocol)){
				JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get(protocol), false);
			}else if("EnableSIPProtocol".equals(protocol)){
				JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get(protocol), false);
			}else if("EnableJabberPhoneProtocol".equals(protocol)){
				JabberUtils.setComponentEnabled(JabberApplication.getApplication(), protocolUris.get(protocol), false);
			}
		}
	}

	/**
	 * Returns {count, time}, defaulting to 3 and 15; Integer.parseInt throws NumberFormatException
	 * if either stored value is not an integer.
	 */
	public int[] getAddContactRateLimits() {
        return new int[] {
                Integer.parseInt(configStore.getConfig("AddContactProtocolRateLimit", String.valueOf(3))),
                Integer.parseInt(configStore.getConfig("AddContactProtocolTimeLimit", String.valueOf(15)))
        };
    }

    /**
     * Same {count, time} layout as the other getters, with smaller defaults of 2 and 10.
     */
    public int[] getTelephonyRateLimits() {
        return new int[] {
                Integer.parseInt(configStore.getConfig("TelephonyProtocolRateLimit", String.valueOf(2))),
                Integer.parseInt(configStore.getConfig("TelephonyProtocolTimeLimit", String.valueOf(10)))
        };
    }

    /**
     * Returns the field itself, not a copy, so a caller that writes into the array changes what
     * later calls see.
     */
    public int[] getRateLimit() {
        return rateLimit;
    }

    @Size(2)
    public int[] getProvisionRateLimits() {
        return new int[] {
                Integer.parseInt(configStore.getConfig("ProvisionProtocolRateLimit", String.valueOf(3))),
                Integer.parseInt(configStore.getConfig("ProvisionProtocolTimeLimit", String.valueOf(15)))
        };
    }

    /**
     * Share limits use the same defaults as add-contact and provision, 3 and 15.
     */
    public int[] getShareRateLimits(){
        return new int[] {
                Integer.parseInt(configStore.getConfig("ShareProtocolRateLimit", String.valueOf(3))),
                Integer.parseInt(configStore.getConfig("ShareProtocolTimeLimit", String.valueOf(15)))
        };
    }

    /**
     * Uses only the config flags, so IM blocking does not affect this result.
     */
    public boolean isCiscoChatEnabled(){
        return isProtocolEnabled("EnableCiscoChatProtocol");
    }

    /**
     * An empty or null scheme is judged by the MIME type alone, and any scheme not listed below
     * returns true, so only known schemes can be refused.
     */
    public boolean isCallProtocolEnabled(String scheme, String callMimeType) {
        if (TextUtils.isEmpty(scheme)) {
            // without a scheme only the Jabber phone MIME type is checked
            return "vnd.android.cursor.item/vnd.com.cisco.jabber.phone".equals(callMimeType)
                    ? isProtocolEnabled("EnableJabberPhoneProtocol") : true;
        }
        // String switch matching is case-sensitive: "TEL" falls to default and returns true. No
        // scheme maps to EnableJabberPhoneProtocol; that key is reached only through the MIME
        // type.
        switch (scheme) {
            case "tel":
                return isProtocolEnabled("EnableTelProtocol");
            case "ciscotel":
                return isProtocolEnabled("EnableCiscoTelProtocol");
            case "clicktocall":
                return isProtocolEnabled("EnableClickToCallProtocol");
            case "sip":
                return isProtocolEnabled("EnableSIPProtocol");
            default:
                return true;
        }
    }

    /**
     * scheme must be non-null, because a String switch on null throws NullPointerException;
     * unknown schemes return true.
     */
    public boolean isImProtocolEnabled(String scheme) {
        switch (scheme) {
            case "im":
                return isProtocolEnabled("EnableIMProtocol");
            case "xmpp":
                return isProtocolEnabled("EnableXMPPProtocol");
            case "ciscoim":
                return isProtocolEnabled("EnableCiscoIMProtocol");
            case "imto":
                return isProtocolEnabled("EnableIMTOProtocol");
            default:
                return true;
        }
    }

    public boolean isProvisionEnabled() {
        return isProtocolEnabled("EnableProvisionProtocol");
    }

    public boolean isShareEnabled() {
        return isProtocolEnabled("EnableShareProtocol");
    }

    /**
     * The isRegistered guard makes repeat calls harmless, since EventBus throws when the same
     * subscriber registers twice. It then watches DisableCrossLaunch plus the thirteen protocol
     * keys that onEvent handles.
     */
    public void registerListener() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        JcfServiceManager.getInstance().getConfigManager().watchConfig("DisableCrossLaunch");
        JcfServiceManager.getInstance().getConfigManager().watchConfig("EnableIMProtocol");
        JcfServiceManager.getInstance().getConfigManager().watchConfig("EnableXMPPProtocol");
        JcfServiceManager.getInstance().getConfigManager().watchConfig("EnableCiscoIMProtocol");
        JcfServiceManager.getInstance().getConfigManager().watchConfig("EnableIMTOProtocol");
        JcfServiceManager.getInstance().getConfigManager().watchConfig("EnableTelProtocol");
        JcfServiceManager.getInstance().getConfigManager().watchConfig("EnableCiscoTelProtocol");
        JcfServiceManager.getInstance().getConfigManager().watchConfig("EnableClickToCallProtocol");
        JcfServiceManager.getInstance().getConfigManager().watchConfig("EnableSIPProtocol");
        JcfServiceManager.getInstance().getConfigManager().watchConfig("EnableJabberPhoneProtocol");
        JcfServiceManager.getInstance().getConfigManager().watchConfig("EnableShareProtocol");
        JcfServiceManager.getInstance().getConfigManager().watchConfig("EnableProvisionProtocol");
        JcfServiceManager.getInstance().getConfigManager().watchConfig("EnableCiscoChatProtocol");
        JcfServiceManager.getInstance().getConfigManager().watchConfig("EnableStatusProtocol");
    }

    /**
     * Handles every protocol key an event carries, refreshing each one in turn. DisableCrossLaunch
     * is checked first and refreshes every protocol, which also covers any other keys in that event.
     */
    @Subscribe
    public void onEvent(ConfigChangedEvent event) {
        if (event.hasKey("DisableCrossLaunch")) {
            Logger.log(Logger.LoggerModule.JABBER, this, "initDisableCrossLaunchConfigWatch", "config value: %s", event);
            refreshAllProtocols();
		} else if (event.hasKey("EnableIMProtocol")) {
			refreshProtocol("EnableIMProtocol");
		}
		// These checks are plain ifs, so when DisableCrossLaunch arrives in the same event, these
		// keys are refreshed a second time after the full pass, from the same config.
		if (event.hasKey("EnableXMPPProtocol")) {
			refreshProtocol("EnableXMPPProtocol");
		}
		if (event.hasKey("EnableCiscoIMProtocol")) {
			refreshProtocol("EnableCiscoIMProtocol");
		}
		if (event.hasKey("EnableIMTOProtocol")) {
			refreshProtocol("EnableIMTOProtocol");
		}
		if (event.hasKey("EnableTelProtocol")) {
			refreshProtocol("EnableTelProtocol");
		}
		if (event.hasKey("EnableCiscoTelProtocol")) {
			refreshProtocol("EnableCiscoTelProtocol");
		}
		if (event.hasKey("EnableClickToCallProtocol")) {
			refreshProtocol("EnableClickToCallProtocol");
		}
		if (event.hasKey("EnableSIPProtocol")) {
			refreshProtocol("EnableSIPProtocol");
		}
		if (event.hasKey("EnableJabberPhoneProtocol")) {
			refreshProtocol("EnableJabberPhoneProtocol");
		}
		if (event.hasKey("EnableShareProtocol")) {
			refreshProtocol("EnableShareProtocol");
		}
		if (event.hasKey("EnableProvisionProtocol")) {
			refreshProtocol("EnableProvisionProtocol");
		}
		if (event.hasKey("EnableCiscoChatProtocol")) {
			refreshProtocol("EnableCiscoChatProtocol");
		}
		if (event.hasKey("EnableStatusProtocol")) {
			refreshProtocol("EnableStatusProtocol");
		}
    }

    /**
     * Stops watching the same fourteen keys before dropping the EventBus subscription; the guard
     * avoids unregistering a subscriber that is not registered.
     */
    public void unregisterListener() {
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("DisableCrossLaunch");
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("EnableIMProtocol");
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("EnableXMPPProtocol");
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("EnableCiscoIMProtocol");
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("EnableIMTOProtocol");
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("EnableTelProtocol");
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("EnableCiscoTelProtocol");
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("EnableClickToCallProtocol");
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("EnableSIPProtocol");
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("EnableJabberPhoneProtocol");
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("EnableShareProtocol");
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("EnableProvisionProtocol");
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("EnableCiscoChatProtocol");
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("EnableStatusProtocol");

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Public entry for a full pass. IM and telephony state are not among the watched keys, so
     * changes to them only reach the components through this call.
     */
    public void refresh() {
        refreshAllProtocols();
    }
}
