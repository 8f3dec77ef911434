/*
 * Wraps the native ECM service, held in payload, so the app can authenticate, read cached account
 * details, share files and download images. initialize must run first: it fetches the service and
 * registers for primary-service sign-in events, which add and remove an observer that reacts to
 * authentication changes. Each native request gets a long-lived callback object, and every
 * callback answers by posting an event on the default EventBus instead of returning a value. When
 * authentication turns true, the observer triggers fetchSelfInfo, whose callback caches email,
 * display name and drive type; sign-out and logout clear that cache.
 */
package com.cisco.jabber.service.ecm

import android.text.TextUtils
import android.webkit.CookieManager
import app.service.ServiceComponent
import com.cisco.im.intune.R
import com.cisco.jabber.jcf.contactservicemodule.Image
import com.cisco.jabber.jcf.impresenceservicesmodule.DownloadEcmImageResultCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmFileInfo
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmFileInfoVector
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmLinkScope
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmSelfInfo
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmSelfInfoCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmService
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmServiceObserver
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmSharingOptions
import com.cisco.jabber.jcf.impresenceservicesmodule.GetEcmSharingOptionsResultCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.MsEcmDriveType
import com.cisco.jabber.jcf.impresenceservicesmodule.UpdateEcmLinkScopeResultCallback
import com.cisco.jabber.jcf.servicefactory.SFHelper
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.lifecycle.LifeCycleManager
import com.cisco.jabber.utils.Logger
import org.greenrobot.eventbus.EventBus

class EcmServiceWrapper(jcfServiceManager: JcfServiceManager) :
        ServiceComponent<EcmService>(jcfServiceManager),
        LifeCycleManager.PrimaryServiceListener {

    /**
     * Assigned in onPrimaryServiceSignedIn and read in onPrimaryServiceSignedOut, so sign-in has
     * to happen before sign-out.
     */
    private lateinit var serviceObserver: EcmServiceObserver
    /**
     * Created on the first fetchSelfInfo call and reused afterward.
     */
    private var selfInfoCallback: EcmSelfInfoCallback? = null

    val clientId
        get() = payload.getEcmClientId()
    val clientUrl
        get() = payload.getEcmClientUrl()
    /**
     * Filled by SelfInfoCallback; a blank or missing value from the service is stored as "", not
     * null.
     */
    var displayName: String? = null
        private set
    var email: String? = null
        private set
    val isMsAuthenticated
        get() = payload.getEcmMsAuthenticationState()

    /**
     * Maps the cached drive type to a string resource id; it yields 0 while driveType is null
     * (before self info arrives, or after sign-out or logout) or holds any other type.
     */
    val driveTypeStringRes get() = when (driveType) {
        MsEcmDriveType.OneDriveBusiness -> R.string.ecm_one_drive_for_business
        MsEcmDriveType.OneDrivePersonal -> R.string.ecm_one_drive_for_personal
        MsEcmDriveType.SharepointOnline -> R.string.ecm_one_drive_sharepoint
        else -> 0
    }

    private var driveType: MsEcmDriveType? = null

    private val sharingOptionsCallback = SharingOptionsCallback()
    private val linkScopeCallback = LinkScopeUpdateCallback()
    private val imageCallback = ImageDownloadCallback()

    /**
     * Sets payload before anything else reads it, then registers this wrapper for primary-service
     * sign-in and sign-out notifications.
     */
    override fun initialize() {
        payload = SFHelper.getEcmService()
        JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().addPrimaryServiceListener(this)
    }

    /**
     * Skips the native authenticate call when the service already reports being authenticated.
     */
    fun authenticateIfNeeded() {
        if (!payload.getEcmMsAuthenticationState()) {
            payload.EcmAuthenticate()
        }
    }

    fun createFileInfos(data: String): EcmFileInfoVector {
        return payload.CreateEcmFileInfos(data)
    }

    override fun onPrimaryServiceSignedIn() {
        Logger.log(Logger.LoggerModule.IM, EcmServiceWrapper::class.java, "OnPrimaryServiceSignedIn", " ecm add observer")
        // A new observer bound to the current payload is made on every sign-in and replaces the
        // earlier reference.
        serviceObserver = EcmServiceObserverImpl(payload)
        payload.addObserver(serviceObserver)
    }

    fun downloadImage(ecmFileInfo: EcmFileInfo) {
        payload.DownloadEcmImage(ecmFileInfo, imageCallback)
    }

    override fun onPrimaryServiceSignedOut() {
        Logger.log(Logger.LoggerModule.IM, EcmServiceWrapper::class.java, "OnPrimaryServiceSignedOut", " ecm remove observer")
        // Removes the observer added at sign-in and drops the cached account details, so
        // driveTypeStringRes returns 0 until self info is fetched again.
        payload.removeObserver(serviceObserver)
        email = null
        displayName = null
        driveType = null
    }

    /**
     * Asks the service only when email or display name is empty, and the answer arrives in
     * SelfInfoCallback. Example: if the service earlier returned a blank email, it was cached as
     * "", so this call requests self info again.
     */
    fun fetchSelfInfo() {
        if (selfInfoCallback == null) {
            selfInfoCallback = SelfInfoCallback()
        }
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(displayName)) {
            Logger.log(Logger.LoggerModule.IM, EcmServiceWrapper::class.java, "fetchEcmSelfInfo", " ecmName got")
        } else {
            payload.GetEcmSelfInfo(selfInfoCallback)
        }
    }

    fun fetchSharingOptions(ecmFileInfoVector: EcmFileInfoVector) {
        payload.GetEcmSharingOptions(ecmFileInfoVector, sharingOptionsCallback)
    }

    fun isEcmEnabled(): Boolean {
        val ecmEnabled = payload.IsEcmEnabled()
        Logger.log(Logger.LoggerModule.IM, EcmServiceWrapper::class.java, "isEcmEnabled", "ecmEnabled:$ecmEnabled")
        return ecmEnabled
    }

    fun logout() {
        // Clears all WebView cookies with no completion callback and flushes the store, then
        // resets the cached fields before the native logout runs.
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
        email = null
        displayName = null
        driveType = null
        payload.EcmLogout()
    }

    fun updateLinkScope(ecmFileInfoVector: EcmFileInfoVector, ecmLinkScope: EcmLinkScope) {
        payload.UpdateEcmLinkScope(ecmFileInfoVector, ecmLinkScope, linkScopeCallback)
    }

    inner class SelfInfoCallback : EcmSelfInfoCallback() {
        override fun OnEcmSelfInfoChange(ecmSelfInfo: EcmSelfInfo?) {
            // A null ecmSelfInfo or a blank email gives "", which fetchSelfInfo treats as missing.
            email = if (TextUtils.isEmpty(ecmSelfInfo?.email)) "" else ecmSelfInfo?.email
            displayName = if (TextUtils.isEmpty(ecmSelfInfo?.displayname)) "" else ecmSelfInfo?.displayname
            // Stays null when ecmSelfInfo is null.
            driveType = ecmSelfInfo?.ecmDriveType
            Logger.log(Logger.LoggerModule.IM, EcmServiceWrapper::class.java, "ecmInfoCallback", "ecmName got")
            EventBus.getDefault().post(EcmHelper())
        }
    }

    inner class ImageDownloadCallback: DownloadEcmImageResultCallback() {
        override fun OnEcmImageDownloaded(success: Boolean, ecmFileInfo: EcmFileInfo, image: Image?) {
            // Passes on only the file's item id, together with the success flag and the image,
            // which may be null.
            EventBus.getDefault().post(EcmFileSelectedEvent(success, ecmFileInfo.itemId, image))
        }
    }

    /**
     * Declared without inner, so it holds the service directly and cannot reach the outer
     * wrapper's fields.
     */
    private class EcmServiceObserverImpl(private val service: EcmService) : EcmServiceObserver() {
        override fun OnEcmClientIdChanged() {
            Logger.log(Logger.LoggerModule.IM, EcmServiceWrapper::class.java, "OnEcmClientIdChanged", " client id: ${service.getEcmClientId()}")
        }

        override fun OnEcmClientUrlChanged() {
            Logger.log(Logger.LoggerModule.IM, EcmServiceWrapper::class.java, "OnEcmClientUrlChanged", " client url: ${service.getEcmClientUrl()}")
        }

        override fun OnEcmMsAuthenticationStateChanged() {
            Logger.log(Logger.LoggerModule.IM, EcmServiceWrapper::class.java, "OnEcmMsAuthenticationStateChanged", " authentication state: ${service.getEcmMsAuthenticationState()}")
            if (service.getEcmMsAuthenticationState()) {
                // Goes through the JcfServiceManager singleton to reach the wrapper, because this
                // class has no outer reference; self info is refreshed on each change to
                // authenticated.
                JcfServiceManager.getInstance().getEcmService().fetchSelfInfo()
            }
            EventBus.getDefault().post(EcmFlag(service.getEcmMsAuthenticationState()))
        }
    }

    inner class SharingOptionsCallback : GetEcmSharingOptionsResultCallback() {
        override fun OnEcmSharingOptionsGot(success: Boolean, ecmSharingOptions: EcmSharingOptions) {
            EventBus.getDefault().post(EcmSharingOptionsEvent(success, ecmSharingOptions))
        }
    }

    inner class LinkScopeUpdateCallback : UpdateEcmLinkScopeResultCallback() {
        override fun OnEcmLinkScopeUpdated(success: Boolean, ecmFileInfoVector: EcmFileInfoVector) {
            EventBus.getDefault().post(EcmFileListEvent(success, ecmFileInfoVector))
            Logger.log(Logger.LoggerModule.IM, EcmServiceWrapper::class.java, "UpdateEcmLinkScopeCallback", ecmFileInfoVector.toString())
        }
    }
}
