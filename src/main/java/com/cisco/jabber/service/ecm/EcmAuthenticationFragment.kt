/*
 * Shows a completion screen whose done button either closes the hosting activity or unwinds the
 * fragment back stack. The intent flag read in onViewCreated decides which happens. The home menu
 * item and isStateSatisfied always unwind the back stack. On tablets, unwinding stops at the first
 * back stack entry, while phones pop everything. The tablet check also decides whether this
 * fragment owns its title or sets one itself.
 */
package com.cisco.jabber.service.ecm

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.cisco.im.intune.R
import com.cisco.jabber.setting.BaseSettingFragment
import app.ui.binding.EcmConnectDoneBinding

class EcmAuthenticationFragment : BaseSettingFragment() {
    /**
     * Read from the hosting activity's intent in onViewCreated. When true, the done button
     * finishes the activity instead of popping fragments.
     */
    private var authenticationMode = false
    private lateinit var binding: EcmConnectDoneBinding

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (isTablet()) {
            hasOwnTitle = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = EcmConnectDoneBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing activity or a missing extra both leave the flag false.
        authenticationMode = activity?.intent?.getBooleanExtra("ECM_AUTHENTICATION_TAG", false) ?: false
        if (!isTablet()) {
            setTitleRes(R.string.account_type_microsoft)
        }
        binding.ecmConnectedDone.setOnClickListener {
            onBackButtonClicked(it)
        }
    }

    /**
     * Leaves the screen as a side effect and always reports the state as satisfied.
     */
    override fun isStateSatisfied(): Boolean {
        navigateBack()
        return true
    }

    /**
     * Only the home item navigates back, but true is returned for every item, so this fragment
     * consumes all menu selections.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                navigateBack()
            }
        }
        return true
    }

    private fun onBackButtonClicked(view: View) {
        if (authenticationMode) {
            // Opened for authentication: close the hosting activity instead of popping
            activity?.finish()
        } else {
            navigateBack()
        }
    }

    private fun navigateBack() {
        val fragmentManager = parentFragmentManager
        if (isTablet()) {
            // Pops down to the first back stack entry by its name. Flag 0 keeps that entry on the
            // stack, so the tablet layout returns to its root screen. This expects at least one
            // entry on the stack.
            fragmentManager.popBackStackImmediate(
                fragmentManager.getBackStackEntryAt(0).name,
                0
            )
        } else {
            // A null name with the inclusive flag pops the entire back stack.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }
}
