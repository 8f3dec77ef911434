/*
 * Gives static, lazily created access to the config manager, its settings delegate and the
 * lifecycle manager held by JcfServiceManager; each one is resolved on first use and then cached.
 */
package com.cisco.jabber.service

import app.config.ConfigManager
import com.cisco.jabber.service.config.delegate.SettingsDelegate
import com.cisco.jabber.service.lifecycle.LifeCycleManager

object ServiceUtils {

    @JvmStatic
    val configServiceManager: ConfigManager by lazy {
        JcfServiceManager.getInstance().getConfigManager()
    }

    @JvmStatic
    val systemConfigDelegate: SettingsDelegate by lazy {
        configServiceManager.settingsDelegate
    }

    @JvmStatic
    val impLifeCycle: LifeCycleManager by lazy { JcfServiceManager.getInstance().getLifeCycleManager() }
}
