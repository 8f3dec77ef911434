/*
 * Each rule is read from the cross-launch delegate, which is fetched again from
 * JcfServiceManager's config manager on every call. The answers therefore follow the configuration
 * in force when they are asked, with nothing cached here. The class has only static members and
 * cannot be instantiated.
 */
package com.cisco.jabber.signin.crosslaunch;

import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.CrossLaunchDelegate;

/**
 * The configured rules of the chat and provisioning cross-launch handlers: which schemes start a
 * chat, whether URL provisioning is allowed, and the rate limits ({launch count, window in
 * seconds}).
 */
final class CrossLaunchRules {
    private CrossLaunchRules() {
    }

    private static CrossLaunchDelegate config() {
        return JcfServiceManager.getInstance().getConfigManager().getCrossLaunchDelegate();
    }

    static int[] getChatRateLimit() {
        return config().getRateLimit();
    }

    static int[] getProvisionRateLimit() {
        return config().getProvisionRateLimits();
    }

    /** True for the chat schemes (im, ciscoim, imto, xmpp) that the configuration enables. */
    static boolean isChatScheme(String scheme) {
        // A switch on a null String throws NullPointerException, hence this check.
        if (scheme == null) {
            return false;
        }
        // Matching is case-sensitive, so "IM" or "XMPP" returns false without asking the
        // configuration.
        switch (scheme) {
            case "im":
            case "ciscoim":
            case "imto":
            case "xmpp":
                // A listed scheme still needs the configuration to enable it: "im" is true only
                // when isImProtocolEnabled("im") is.
                return config().isImProtocolEnabled(scheme);
            default:
                return false;
        }
    }

    static boolean isUrlProvisionEnabled() {
        return config().isProvisionEnabled();
    }
}
