/*
 * Shows an account settings screen that switches between a signed-in panel and a sign-in entry,
 * depending on ecmService.isMsAuthenticated. The fragment registers with the default EventBus once
 * its view exists and unregisters when the view is destroyed. EcmFlag events re-run that choice,
 * while EcmHelper events only refresh the name, email and title. Removing the account goes through
 * a confirmation dialog, then logs out and shows the sign-in entry. Signing in pushes
 * EcmLoginFragment.
 */
package com.cisco.jabber.service.ecm

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.startup.DialogUtils
import app.ui.binding.EcmAccountTypeBinding
import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.setting.BaseSettingFragment
import com.cisco.jabber.utils.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EcmAccountFragment : BaseSettingFragment() {
  private lateinit var binding: EcmAccountTypeBinding
  /**
   * Fetched when the fragment is constructed, so JcfServiceManager must already provide the
   * service by then.
   */
  private val ecmService: EcmServiceWrapper = JcfServiceManager.getInstance().ecmService

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEvent(state: EcmFlag) {
    Logger.log(Logger.LoggerModule.IM, this, "onEvent", "ecmMsAuthenticationState changed: ${state.enabled}")
    refreshState()
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEvent(selfInfo: EcmHelper) {
    showSelfInfo()
  }

  private fun refreshState() {
    if (ecmService.isMsAuthenticated) {
      showAuthenticatedState()
    } else {
      showUnauthenticatedState()
    }
  }

  private fun showAuthenticatedState() {
    binding.ecmContainer.visibility = View.VISIBLE
    binding.accountTypeContainer.visibility = View.GONE
    // Set again on every refresh; setOnClickListener replaces the previous listener, so repeated
    // refreshes don't stack handlers.
    binding.ecmDeleteAccount.setOnClickListener { onDeleteAccountClick(it) }
    showSelfInfo()
  }

  private fun onDeleteAccountClick(view: View) {
    val dialogListener = DialogInterface.OnClickListener { di, i -> this.onRemoveAccountConfirmed(di, i) }
    val confirmDeleteDialog = DialogUtils.showIconDialog(
      requireActivity(),
      getString(R.string.ecm_delete_account),
      getString(R.string.ecm_remove_account_dialog_content),
      R.string.remove,
      dialogListener)
    // Back press or a touch outside won't dismiss the dialog.
    confirmDeleteDialog.setCancelable(false)
  }

  /**
   * Both parameters are ignored. The UI is switched here directly, without waiting for an EcmFlag
   * event.
   */
  private fun onRemoveAccountConfirmed(di: DialogInterface, i: Int) {
    ecmService.logout()
    showUnauthenticatedState()
  }

  private fun showUnauthenticatedState() {
    binding.accountTypeContainer.visibility = View.VISIBLE
    binding.ecmContainer.visibility = View.GONE
    binding.accountTypeContainer.setOnClickListener { onLoginClick(it) }
    setTitleRes(R.string.ecm_account_title)
  }

  private fun onLoginClick(view: View) {
    pushFragment(EcmLoginFragment())
  }

  private fun showSelfInfo() {
    // Returns early when the fragment isn't attached, so no title or view update is attempted.
    if (!isAdded) return
    Logger.log(Logger.LoggerModule.IM, this, "onEvent", "Setting: EcmSelfInfo received")
    val displayName = ecmService.displayName
    val email = ecmService.email
    val driveTypeRes = ecmService.driveTypeStringRes
    // A value of 0 means there is no drive type string, so the generic account title is used.
    if (driveTypeRes == 0) {
      setTitleRes(R.string.ecm_account_title)
    } else {
      setTitleRes(driveTypeRes)
    }
    if (displayName.isNullOrBlank()) {
      binding.ecmFullName.visibility = View.GONE
    } else {
      binding.ecmFullName.visibility = View.VISIBLE
      binding.ecmFullName.text = displayName
    }
    if (email.isNullOrBlank()) {
      binding.ecmEmail.visibility = View.GONE
    } else {
      // Example: a blank name with email "a@b" puts the email into the full-name field and hides
      // ecmEmail, so only one line shows.
      if (displayName.isNullOrBlank()) {
        binding.ecmFullName.visibility = View.VISIBLE
        binding.ecmEmail.visibility = View.GONE
        binding.ecmFullName.text = email
      } else {
        binding.ecmEmail.visibility = View.VISIBLE
        binding.ecmEmail.text = email
      }
    }
    // When both are blank, the full-name field shows the drive type label if driveTypeRes is
    // non-zero; otherwise it keeps its earlier text.
    if (displayName.isNullOrBlank() && email.isNullOrBlank()) {
      binding.ecmFullName.visibility = View.VISIBLE
      if (driveTypeRes != 0) {
        binding.ecmFullName.text = JabberApplication.getInstance().getString(driveTypeRes)
      }
    }
    binding.accountInfoContainer.visibility = View.VISIBLE
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    binding = EcmAccountTypeBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Pairs with the registration in onViewCreated, so events stop reaching a binding whose view
    // is gone.
    EventBus.getDefault().unregister(this)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Guards against a second registration, which EventBus rejects with an exception.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this)
    }
    refreshState()
  }
}
