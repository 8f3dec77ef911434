/*
 * Shows an account activation screen that puts an email address into a hint text and offers two
 * tappable hints, each opening a confirmation dialog whose OK button starts automatic sign-in. The
 * address travels in the fragment arguments set by newInstance and is read back in onViewCreated.
 * It is also written to the saved state, so a recreated view takes the saved copy over the
 * arguments. The click handlers live in the companion object and receive the fragment explicitly,
 * which lets them call its private dialog builder.
 */
package com.cisco.jabber.signin.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import app.startup.BaseFragment
import com.cisco.im.intune.R
import com.cisco.jabber.service.JcfServiceManager
import kotlin.jvm.JvmStatic

class TeamsAccountActivationFragment : BaseFragment() {
    /**
     * Assigned in bindViews from onViewCreated; reading any of these lateinit views before the
     * view exists throws.
     */
    private lateinit var activateTV: TextView
    private lateinit var verifiedTV: TextView
    private lateinit var resendTV: TextView

    /**
     * Null until onViewCreated reads it; if neither source holds the key it stays null and
     * updateActivateHint leaves the inflated hint text unchanged.
     */
    private var activationEmail: String? = null
    private fun bindViews(view: View) {
        // requireViewById throws if the layout lacks the id, so all three ids must exist in the
        // layout.
        activateTV = ViewCompat.requireViewById(view, R.id.activate_account_hint)
        verifiedTV = ViewCompat.requireViewById(view, R.id.account_verified_hint)
        resendTV = ViewCompat.requireViewById(view, R.id.resend_verification)
        verifiedTV.setOnClickListener { onVerifiedHintClicked(this, it) }
        resendTV.setOnClickListener { onResendClicked(this, it) }
    }

    private fun updateActivateHint() {
        if (activationEmail != null) {
            activateTV.text = getString(R.string.activate_account_hint, activationEmail)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_teams_account_activation, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("TAG_ACTIVATION_EMAIL", activationEmail)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        supportActionBarOrNull?.setDisplayHomeAsUpEnabled(true)
        activationEmail = arguments?.getString("KEY_ACTIVATION_EMAIL")
        // Arguments give the first value; a non-null saved bundle then overrides it, with null if
        // the key is absent there.
        if (savedInstanceState != null) {
            activationEmail = savedInstanceState.getString("TAG_ACTIVATION_EMAIL")
        }
        updateActivateHint()
    }

    private fun putEmailArgument(email: String) {
        val bundle = Bundle()
        bundle.putString("KEY_ACTIVATION_EMAIL", email)
        // Replaces any existing arguments bundle; newInstance calls this before the fragment is
        // handed to a fragment manager.
        arguments = bundle
    }

    private fun showAccountDialog(@StringRes title: Int, @StringRes message: Int) {
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { di, i -> onDialogPositive(di, i) }
            .setNegativeButton(R.string.cancel) { di, i -> onDialogNegative(di, i) }
            .show()
    }

    companion object {
        @JvmStatic
        fun newInstance(email: String): TeamsAccountActivationFragment {
            val fragment = TeamsAccountActivationFragment()
            fragment.putEmailArgument(email)
            return fragment
        }

        private fun onVerifiedHintClicked(
            fragment: TeamsAccountActivationFragment,
            view: View?
        ) {
            fragment.showAccountDialog(
                R.string.account_verified_hint,
                R.string.account_verified_hint
            )
        }

        private fun onResendClicked(fragment: TeamsAccountActivationFragment, view: View?) {
            fragment.showAccountDialog(
                R.string.resend_verification,
                R.string.resend_verification
            )
        }

        private fun onDialogPositive(di: DialogInterface, id: Int) {
            // OK starts auto sign-in through the service manager; the dialog closes through
            // AlertDialog's own button handling, not through code here.
            JcfServiceManager.getInstance().getSystemServiceManager().startAutoSignIn()
        }

        private fun onDialogNegative(di: DialogInterface?, id: Int) {
            di?.dismiss()
        }
    }
}
