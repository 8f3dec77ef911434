/*
 * Runs the core startup sequence once per call to init. FIPS context and MDM configuration load
 * first, and if FIPS mode has failed nothing else starts. Otherwise it sets up global network
 * utilities, installs the crash handler and starts the JCF service. Only then does it write
 * device-type and Chrome OS settings through that service's config manager, which is why those
 * steps come after the start.
 */
package app.startup

import android.content.Context
import app.compat.AudioRouteState
import com.cisco.jabber.app.BatteryOptimizationManager
import com.cisco.jabber.crashhandler.CrashHandler
import com.cisco.jabber.droid.MDMLoader
import com.cisco.jabber.jcf.FipsUtils
import com.cisco.jabber.jcf.servicefactory.SFHelper
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.setting.developer.DeveloperFeatureManager
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger

object CoreStartupInitializer {

    private fun applyDeviceSettings(context: Context) {
        if (JabberUtils.checkAppStatus(context)) {
            // This and applyManagedDeviceSettings write the same device type, so either condition
            // being true gives the same setting.
            JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().setDeviceType("7")
        }
    }

    private fun checkChromebookDevice() {
        // Only ever turns Chrome OS mode on, and skips the write and the log when it is already
        // on.
        if (AudioRouteState.isChromebook() && !JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isChromeOsMode()) {
            Logger.log(Logger.LoggerModule.JABBER, this, "checkChromeBookDevice", "JcfService checkChromeBookDevice")
            JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setChromeOsMode(true)
        }
    }

    private fun applyManagedDeviceSettings() {
        if (AudioRouteState.isManagedDevice()) {
            JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().setDeviceType("7")
        }
    }

    private fun startJcfService() {
        JcfServiceManager.getInstance().start()
    }

    private fun initCrashHandler() {
        CrashHandler.install()
    }

    @JvmStatic
    fun init(appContext: Context) {
        FipsUtils.initContext(appContext)
        MDMLoader.loadConfig(appContext)
        // Returns before the crash handler, the network utilities or the service are set up; the
        // caller gets no other signal.
        if (FipsUtils.isFipsModeFailed()) {
            return
        }
        SFHelper.initNetUtilsGlobal()
        initCrashHandler()
        startJcfService()
        applyDeviceSettings(appContext)
        applyManagedDeviceSettings()
        checkChromebookDevice()
        BatteryOptimizationManager.init()
        if (JabberUtils.isFeatureDisabled()) {
            DeveloperFeatureManager.create()
        }
    }
}
