/*
 * Settings screen that starts Microsoft sign-in for ECM and hands off to the authentication
 * screen. If the user is already signed in, Get Started reports that and pops the back stack.
 * Otherwise it shows progress and calls authenticateIfNeeded. The outcome arrives as an EcmFlag
 * event, which pushes EcmAuthenticationFragment when enabled or clears the progress otherwise.
 * EventBus registration runs from onViewCreated to onDestroyView.
 */
package com.cisco.jabber.service.ecm

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.startup.ToastHelper
import app.ui.binding.EcmStagingBinding
import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.setting.BaseSettingFragment
import com.cisco.jabber.utils.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EcmLoginFragment : BaseSettingFragment() {
    private lateinit var binding: EcmStagingBinding
    private var ecmAuthTag = false

    override fun onAttach(context: Activity) {
        super.onAttach(context)
        // On tablets the fragment supplies its own title, so onViewCreated sets the title only on
        // phones.
        if (isTablet()) {
            hasOwnTitle = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = EcmStagingBinding.inflate(inflater, container, false)
        return binding.root
    }
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: EcmFlag) {
        Logger.log(Logger.LoggerModule.IM, this, "onEvent", "Stage: ecmMsAuthenticationState changed: " + state.enabled)
        if (state.enabled) {
            pushFragment(EcmAuthenticationFragment())
        } else {
            setProgressVisible(false)
        }
    }

    override fun onViewCreated(_view: View, savedState: Bundle?) {
        super.onViewCreated(_view, savedState)
        ecmAuthTag = activity?.intent?.getBooleanExtra("ECM_AUTHENTICATION_TAG", false) ?: false
        // The check prevents a second EventBus registration when the view is created again while
        // still registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        if (!isTablet()) {
            setTitleRes(R.string.account_type_microsoft)
        }

        binding.ecmGetStarted.setOnClickListener(fun(_: View) {
            if (JcfServiceManager.getInstance().ecmService.isMsAuthenticated) {
                ToastHelper.makeToastFromResource(JabberApplication.getAppContext(), R.string.ecm_already_authenticated, Toast.LENGTH_SHORT).show()
                parentFragmentManager.popBackStackImmediate()
            } else {
                setProgressVisible(true)
                JcfServiceManager.getInstance().ecmService.authenticateIfNeeded()
            }
        })
    }

    private fun setProgressVisible(visible: Boolean) {
        // The isAdded guard skips the update when the fragment is not attached. The button is
        // disabled while progress shows to block repeat taps.
        if (isAdded) {
            binding.ecmGetStarted.showProgress(visible)
            binding.ecmGetStarted.isEnabled = !visible
        }
    }
}
