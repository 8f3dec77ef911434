/*
 * Shows a half-screen choice of how shared files are linked (anyone, organisation or direct link)
 * and applies that choice through the ECM service. On create it builds a file-info vector from the
 * intent string and requests sharing options. The EventBus reply either sets up the rows or shows
 * a blocking error. Row taps and the editing switch update selectedItem and allowEditing, which
 * the Apply menu view turns into an EcmLinkScope for updateLinkScope while a progress dialog
 * shows. A later file-list event closes the screen on success.
 */
package com.cisco.jabber.service.ecm

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.compat.DensityUtils
import app.compat.ViewUtils
import app.startup.HalfDisplayActivity
import app.ui.binding.EcmFileSharingOptionBinding
import com.cisco.im.intune.R
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmFileInfoVector
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmLinkScope
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmSharingCap
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmSharingOptions
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.system.widgets.ProgressDialogFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EcmFileSharingOptionActivity : HalfDisplayActivity(), View.OnClickListener {
    /**
     * Declaration order matters: resolveLinkScope maps ordinals 1, 2 and 3 to ANYONE, ORGANISATION
     * and DIRECT_LINK, so reordering or inserting values changes which scope is sent.
     */
    enum class SelectItem {
        NONE, ANYONE, ORGANISATION, DIRECT_LINK
    }

    private lateinit var binding: EcmFileSharingOptionBinding
    private lateinit var ecmFileInfoVector: EcmFileInfoVector
    private var ecmServiceManager = JcfServiceManager.getInstance().ecmService
    private var selectedItem = SelectItem.NONE
    /**
     * The Apply action view is null until onCreateOptionsMenu runs. selectItem reaches it through
     * ?., so a selection made before the menu exists is skipped there and the menu's own check
     * covers it.
     */
    private var applyView: TextView? = null
    /**
     * Whether a shared-link scope should allow editing. Every selectItem call resets it and the
     * switch listener sets it.
     */
    private var allowEditing = false

    /**
     * Reply to the fetchSharingOptions call in onMAMCreate. On failure a non-cancelable dialog
     * offers only closing the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EcmSharingOptionsEvent) {
        if (event.isSuccess) {
            applyOptions(event.sharingOptions)
        } else {
            showConnectionError()
        }
    }

    /**
     * Arrives after Apply sends updateLinkScope. Failure shows the error dialog, which also
     * dismisses the progress dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EcmFileListEvent) {
        if (event.success) finish() else showConnectionError()
    }

    // scopeCode is the ordinal of the selected SelectItem
    private fun resolveLinkScope(scopeCode: Int, editable: Boolean): EcmLinkScope {
        // For example, ORGANISATION (ordinal 2) with editing on gives SharedLinkOrganisationEdit.
        // DIRECT_LINK ignores editable, and NONE (ordinal 0) falls to Unknown.
        return when (scopeCode) {
            1 -> if (editable) EcmLinkScope.SharedLinkAnyoneEdit else EcmLinkScope.SharedLinkAnyoneView
            2 -> if (editable) EcmLinkScope.SharedLinkOrganisationEdit else EcmLinkScope.SharedLinkOrganisationView
            3 -> EcmLinkScope.DirectLinkExistingUsers
            else -> EcmLinkScope.Unknown
        }
    }

    private fun bindListeners() {
        binding.anyoneOption.setOnClickListener(this)
        binding.organisationOption.setOnClickListener(this)
        binding.directLinkOption.setOnClickListener(this)
        // Only writes allowEditing. The programmatic isChecked in selectItem also fires this
        // listener, with the same value it already set.
        binding.allowEditingSwitch.setOnCheckedChangeListener { _, checked ->
            allowEditing = checked
        }
    }

    /**
     * Picks a default selection by priority: the first enabled of anyone, organisation, then
     * direct link. A row counts as enabled when its capability is neither Disabled nor
     * Unavailable. For example, anyone Disabled with organisation available selects ORGANISATION.
     */
    private fun applySharingCaps(options: EcmSharingOptions) {
        binding.anyoneOption.isEnabled = options.anyone != EcmSharingCap.Disabled &&
            options.anyone != EcmSharingCap.Unavailable
        if (binding.anyoneOption.isEnabled) {
            selectedItem = SelectItem.ANYONE
            selectItem(selectedItem, false)
        }
        binding.organisationOption.isEnabled = options.organisation != EcmSharingCap.Disabled &&
            options.organisation != EcmSharingCap.Unavailable
        if (binding.organisationOption.isEnabled) {
            if (selectedItem == SelectItem.NONE) {
                selectedItem = SelectItem.ORGANISATION
                selectItem(selectedItem, false)
            }
        }
        binding.directLinkOption.isEnabled = options.canShareAbsoluteUrl
        if (binding.directLinkOption.isEnabled) {
            if (selectedItem == SelectItem.NONE) {
                selectedItem = SelectItem.DIRECT_LINK
                selectItem(selectedItem, false)
            }
        }
    }

    /**
     * Visibility must come first: it hides the edit section, and selectItem inside
     * applySharingCaps shows it again for ANYONE or ORGANISATION. Row click listeners are attached
     * only once options are known.
     */
    private fun applyOptions(options: EcmSharingOptions) {
        updateSectionVisibility(options)
        applySharingCaps(options)
        bindListeners()
    }

    private fun updateSectionVisibility(options: EcmSharingOptions) {
        ViewUtils.setVisibleOrGone(binding.header, true)
        // Unavailable hides a row, while Disabled keeps it visible but applySharingCaps disables
        // it. The direct-link row's visibility is not changed here.
        ViewUtils.setVisibleOrGone(binding.anyoneOption, options.anyone != EcmSharingCap.Unavailable)
        ViewUtils.setVisibleOrGone(binding.organisationOption, options.organisation != EcmSharingCap.Unavailable)
        setEditSectionsVisible(false)
    }

    private fun setEditSectionsVisible(visible: Boolean) {
        ViewUtils.setVisibleOrGone(binding.allowEditingSwitch, visible)
        ViewUtils.setVisibleOrGone(binding.editSectionTop, visible)
        ViewUtils.setVisibleOrGone(binding.editSectionBottom, visible)
    }

    /**
     * Keeps the check marks, switch and edit section consistent with the chosen item. Editing is
     * offered only for ANYONE and ORGANISATION. Every call resets allowEditing to checked, so
     * switching rows drops an earlier editing choice.
     */
    private fun selectItem(item: SelectItem, checked: Boolean) {
        selectedItem = item
        allowEditing = checked
        applyView?.isEnabled = true
        ViewUtils.setVisibleOrGone(binding.anyoneCheck, item == SelectItem.ANYONE)
        ViewUtils.setVisibleOrGone(binding.organisationCheck, item == SelectItem.ORGANISATION)
        ViewUtils.setVisibleOrGone(binding.directLinkCheck, item == SelectItem.DIRECT_LINK)
        binding.allowEditingSwitch.isChecked = checked
        setEditSectionsVisible(item != SelectItem.NONE && item != SelectItem.DIRECT_LINK)
    }

    private fun showConnectionError() {
        dismissProgressDialog()
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.ecm_connection_failed)
        // Not cancelable, so the Close button, which finishes the activity, is the only way out.
        builder.setCancelable(false)
        builder.setMessage(R.string.ecm_connection_failed_content)
        builder.setNegativeButton(R.string.ecm_connection_close) { _, _ -> finish() }
        builder.show()
    }

    private fun showProgressDialog() {
        val dialog = ProgressDialogFragment()
        // dismissProgressDialog uses this same tag to find the dialog again.
        dialog.show(supportFragmentManager, "EcmFileSharingOptionActivity")
    }

    private fun dismissProgressDialog() {
        val progressDialogFragment = supportFragmentManager.findFragmentByTag("EcmFileSharingOptionActivity")
        // The type check also covers the case where no dialog was shown and the lookup returns
        // null.
        if (progressDialogFragment is DialogFragment) {
            progressDialogFragment.dismiss()
        }
    }

    override fun onClick(v: View) {
        // Clicks are matched against the bound row views; clicks on other views change nothing.
        when (v) {
            binding.anyoneOption -> selectItem(SelectItem.ANYONE, false)
            binding.organisationOption -> selectItem(SelectItem.ORGANISATION, false)
            binding.directLinkOption -> selectItem(SelectItem.DIRECT_LINK, false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.share_option, menu)
        val menuItem = menu.findItem(R.id.ecm_share_options)
        // Kept in a field so that selectItem can enable it later.
        applyView = menuItem.actionView as TextView
        with(applyView!!) {
            setTextColor(ContextCompat.getColorStateList(context, R.color.ecm_apply_color_selector))
            setText(R.string.general_apply)
            setPadding(0, 0, DensityUtils.dpToPx(context, 16f), 0)
            // Stays disabled until a row is selected, which covers the menu being built before the
            // options arrive.
            isEnabled = selectedItem != SelectItem.NONE
            // Sends the scope built from the current selection and editing flag. Apply is then
            // disabled, blocking repeat submissions until the file-list event closes the screen or
            // shows the error.
            setOnClickListener { applyView ->
                ecmServiceManager.updateLinkScope(ecmFileInfoVector, resolveLinkScope(selectedItem.ordinal, allowEditing))
                applyView.isEnabled = false
                showProgressDialog()
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        binding = EcmFileSharingOptionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.run {
            title = resources.getString(R.string.send_ecm_option_title)
        }
        // A missing extra falls back to an empty string. The options fetch follows at once, and
        // its result arrives as an EcmSharingOptionsEvent.
        ecmFileInfoVector = ecmServiceManager.createFileInfos(intent.getStringExtra(ECM_FILE_STRING) ?: "")
        ecmServiceManager.fetchSharingOptions(ecmFileInfoVector)
    }

    companion object {
        private const val ECM_FILE_STRING = "ECM_FILE_STRING"

        /**
         * fileData travels in the intent extra and is read back in onMAMCreate to build the
         * file-info vector.
         */
        @JvmStatic
        fun start(activity: Activity, fileData: String) {
            val intent = Intent(activity, EcmFileSharingOptionActivity::class.java)
            intent.putExtra(ECM_FILE_STRING, fileData)
            activity.startActivity(intent)
        }
    }
}
