/*
 * Runs a four-page onboarding pager, then a fixed chain of sign-in prerequisites, and finally
 * hands off to the main launcher. setupPages inflates the pages into pageViews and shows them
 * through a ViewPager. A page-change listener reveals the start button only on the last page.
 * Tapping it records the welcome version and walks the chain in order: missing runtime
 * permissions, then battery optimization when the manager asks for it, then the full-screen-intent
 * check, then finishWelcome. Each step either calls the next one directly or hands off to an
 * activity-result or dialog callback that resumes the chain. Only
 * customizedBatteryOptimizationSetting carries state across a trip to settings, and it survives
 * recreation through the saved-instance bundle.
 */
package com.cisco.jabber.signin.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.GridLayout

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.viewpager.widget.ViewPager

import com.cisco.im.intune.R
import com.cisco.jabber.app.BaseActivity
import com.cisco.jabber.app.BatteryOptimizationManager
import com.cisco.jabber.app.Navigator
import com.cisco.jabber.common.widget.ViewPageIndicator
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.PermissionUtils

import app.compat.AudioRouteState
import app.compat.BatteryIntents
import app.compat.DensityUtils
import app.compat.SdkLevels
import app.notification.NotificationHelper
import app.startup.DialogUtils
import app.ui.binding.NewWelcomeBinding
import app.ui.binding.PermissionRequiredBinding
import app.ui.binding.WelcomePageFirstBinding
import app.ui.binding.WelcomePageSecondBinding
import app.ui.binding.WelcomePageThirdBinding
import app.ui.links.ViewListPagerAdapter

class WelcomeActivity : BaseActivity(), View.OnClickListener {
    companion object

    // Set when the user was sent to the battery settings manually; checked again on resume.
    private var customizedBatteryOptimizationSetting = false

    /**
     * The callback continues the chain once the permission request returns. Nothing here checks
     * which permissions were granted, so the flow goes on even when some are denied.
     */
    private val permissionsLauncher = PermissionUtils.registerPermissionLauncher(this) {
        continueAfterPermissions()
    }

    /**
     * The launchers are registered as field initializers so registration happens during
     * construction, before the activity starts. Both result handlers end in finishWelcome, so
     * leaving either settings screen completes the welcome whatever result it returns.
     */
    private val batterySettingsLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        onFullScreenIntentResult(result)
    }

    private val fullScreenIntentLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        onBatterySettingsResult(result)
    }

    private fun isBatteryOptimizationNeeded(): Boolean {
        return BatteryOptimizationManager.getInstance().needsOptimizationPrompt()
    }

    /**
     * Both branches of PageChangeListener share this animator, so starting a new fade cancels the
     * one still running on the start button.
     */
    private var batteryAnimator: ViewPropertyAnimator? = null
    private lateinit var binding: NewWelcomeBinding

    /**
     * When the manager reports a customized setup, opens the system battery settings through
     * batterySettingsLauncher, and the flow resumes in its result callback. Otherwise it shows the
     * two-button dialog.
     */
    private fun showBatteryOptimizationTips() {
        if (BatteryOptimizationManager.getInstance().isCustomized()) {
            Logger.info(
                Logger.LoggerModule.JABBER,
                WelcomeActivity::class.java,
                "showBatteryOptimizationTips",
                "Show System Battery Optimization Setting"
            )
            batterySettingsLauncher.launch(BatteryIntents.systemBatterySettingsIntent(this))
        } else {
            Logger.info(
                Logger.LoggerModule.JABBER,
                WelcomeActivity::class.java,
                "showBatteryOptimizationTips",
                "Show Customized Battery Optimization Setting"
            )
            showCustomBatteryDialog()
        }
    }

    /**
     * The positive button opens manual settings with no result callback. The negative button skips
     * straight to the full-screen-intent step.
     */
    private fun showCustomBatteryDialog() {
        DialogUtils.showTwoButtonDialog(
            this,
            getString(R.string.doze_mode_ignore_battery_title),
            getString(R.string.manually_ignore_battery_optimization_tip),
            R.string.ignore_battery_optimization_change_setting,
            { _, _ ->
                BatteryIntents.openManualSettings(this)
                // Returning from manual settings delivers no result, so this flag is what lets
                // onMAMResume continue the chain. Without it the user would be left on the pager.
                customizedBatteryOptimizationSetting = true
            },
            { _: DialogInterface, _: Int ->
                ensureFullScreenIntentThenFinish()
            }
        )
    }

    private fun startWelcomeFlow() {
        Logger.info(Logger.LoggerModule.LIFECYCLE, this, "welcomeScreenStart", null)
        // Writes the welcome version before any prompt is shown.
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate()
            .setWelcomeVersion("7")
        // Skips the system permission request when nothing is missing.
        if (hasAllPermissions()) {
            continueAfterPermissions()
        } else {
            requestMissingPermissions()
        }
    }

    private fun continueAfterPermissions() {
        if (isBatteryOptimizationNeeded()) {
            showBatteryOptimizationTips()
        } else {
            ensureFullScreenIntentThenFinish()
        }
    }

    private fun hasAllPermissions(): Boolean {
        return getMissingPermissions().isEmpty()
    }

    /**
     * Recomputes the list instead of reusing the earlier check. An empty list continues directly
     * rather than launching a request with nothing to ask.
     */
    private fun requestMissingPermissions() {
        val missing = getMissingPermissions()
        if (missing.isNotEmpty()) {
            permissionsLauncher.launch(missing)
        } else {
            continueAfterPermissions()
        }
    }

    /**
     * Appends each whole group that is not fully granted. For example, with contacts and audio
     * granted, no telephony, and notifications missing on Android 13, the result holds the media
     * group if it is missing plus the notification permissions. An empty array means everything is
     * granted.
     */
    private fun getMissingPermissions(): Array<String> {
        var permissions = arrayOf<String>()
        val contacts = PermissionUtils.contactsPermissions
        if (!PermissionUtils.hasPermissions(this, contacts)) {
            permissions += contacts
        }
        val audio = PermissionUtils.audioPermissions
        if (!PermissionUtils.hasPermissions(this, audio)) {
            permissions += audio
        }
        val phone = PermissionUtils.phonePermissions
        if (!PermissionUtils.hasPermissions(this, phone)) {
            // The phone group is only requested on devices with telephony, which matches the phone
            // row hidden on the permission page.
            if (JabberUtils.hasTelephony(this)) {
                permissions += phone
            }
        }
        val media = PermissionUtils.mediaPermissions
        if (!PermissionUtils.hasPermissions(this, media)) {
            permissions += media
        }
        // Bluetooth groups are added only from Android 12 (S), and notification permissions only
        // from Android 13 (Tiramisu). On older levels these groups are never requested.
        if (SdkLevels.isAtLeastS) {
            val bluetooth = PermissionUtils.bluetoothPermissions
            if (!PermissionUtils.hasPermissions(this, bluetooth)) {
                permissions += bluetooth
            }
        }
        if (SdkLevels.isAtLeastTiramisu
            && !PermissionUtils.hasPermissions(
                this, PermissionUtils.getNotificationPermissions()
            )
        ) {
            permissions += PermissionUtils.getNotificationPermissions()
        }
        return permissions
    }

    /**
     * On Android 14 (U) and later, if full-screen intents are not allowed, opens the screen from
     * BatteryIntents.createBatteryIntent and finishes when it returns. Otherwise it finishes at
     * once.
     */
    private fun ensureFullScreenIntentThenFinish() {
        if (SdkLevels.isAtLeastU && !NotificationHelper.getNotificationManager()
            .canUseFullScreenIntent()
        ) {
            fullScreenIntentLauncher.launch(BatteryIntents.createBatteryIntent(this))
        } else {
            finishWelcome()
        }
    }

    private fun onBatterySettingsResult(result: ActivityResult) {
        finishWelcome()
    }

    private fun onFullScreenIntentResult(result: ActivityResult) {
        finishWelcome()
    }

    /**
     * Last step of the chain. finish removes this activity, so Back from the launcher does not
     * return to the welcome pages.
     */
    private fun finishWelcome() {
        JcfServiceManager.getInstance().getSystemServiceManager().onWelcomeFinished()
        Navigator.startJabberLauncher(this)
        finish()
    }

    /**
     * setupPages fills this list in page order, so a list index equals the pager position.
     */
    private val pageViews: MutableList<View> = mutableListOf()
    private lateinit var vpAdapter: ViewListPagerAdapter

    /**
     * Needs vpAdapter, which setupViewPager has already created, because this method attaches it
     * to the pager. In new-look mode each page's arrow buttons are made visible and wired up.
     */
    @SuppressLint("InflateParams")
    private fun setupPages() {
        val inflater = layoutInflater
        val isNewLook = AudioRouteState.isNewLookEnabled()

        // page 1
        val welcomePage1 = WelcomePageFirstBinding.inflate(inflater)
        if (isNewLook) {
            welcomePage1.welcomeFirstForward.also {
                it.visibility = View.VISIBLE
                it.setOnClickListener { onFirstPageForward(it) }
            }
        }
        pageViews.add(welcomePage1.root)

        // page 2
        val welcomePage2 = WelcomePageSecondBinding.inflate(inflater)
        if (isNewLook) {
            welcomePage2.pageSecondForward.also {
                it.visibility = View.VISIBLE
                it.setOnClickListener { onSecondPageForward(it) }
            }
            welcomePage2.pageSecondBackward.also {
                it.visibility = View.VISIBLE
                it.setOnClickListener { onSecondPageBackward(it) }
            }
        }
        pageViews.add(welcomePage2.root)

        // page 3
        val welcomePage3 = WelcomePageThirdBinding.inflate(inflater)
        if (isNewLook) {
            welcomePage3.pageThirdForward.also {
                it.visibility = View.VISIBLE
                it.setOnClickListener { onThirdPageForward(it) }
            }
            welcomePage3.pageThirdBackward.also {
                it.visibility = View.VISIBLE
                it.setOnClickListener { onThirdPageBackward(it) }
            }
        }
        pageViews.add(welcomePage3.root)

        // page 4: permissions
        val welcomePage4 = PermissionRequiredBinding.inflate(inflater)
        if (isNewLook) {
            welcomePage4.backwardIcon.also {
                it.visibility = View.VISIBLE
                it.setOnClickListener { onPermissionPageBackward(it) }
            }
        }
        // Without telephony the phone row is hidden, and each remaining row gets an extra 10 dp of
        // top margin.
        if (!JabberUtils.hasTelephony(this)) {
            welcomePage4.phoneIcon.visibility = View.GONE
            welcomePage4.phoneReason.visibility = View.GONE

            addTopMargin(welcomePage4.contactsIcon)
            addTopMargin(welcomePage4.contactsReason)
            addTopMargin(welcomePage4.microphoneIcon)
            addTopMargin(welcomePage4.microphoneReason)
            addTopMargin(welcomePage4.folderIcon)
            addTopMargin(welcomePage4.folderReason)
            addTopMargin(welcomePage4.batteryIcon)
            addTopMargin(welcomePage4.batteryReason)
        }
        pageViews.add(welcomePage4.root)

        binding.viewPager.adapter = vpAdapter
        binding.pageIndicator.setViewPager(binding.viewPager, getString(R.string.page_x_of_y_format))
        // The count captured here is 4, so position 3 is treated as the last page.
        binding.viewPager.addOnPageChangeListener(PageChangeListener(pageViews.size))
    }

    /**
     * Each arrow handler steps the pager by one with a smooth scroll. The first page has only a
     * forward arrow and the permission page only a backward one, so every step stays within pages
     * 0 to 3.
     */
    private fun onFirstPageForward(view: View) {
        val currentItem = binding.viewPager.currentItem
        binding.viewPager.setCurrentItem(currentItem + 1, true)
    }

    private fun onSecondPageForward(view: View) {
        val currentItem = binding.viewPager.currentItem
        binding.viewPager.setCurrentItem(currentItem + 1, true)
    }

    private fun onSecondPageBackward(view: View) {
        val currentItem = binding.viewPager.currentItem
        binding.viewPager.setCurrentItem(currentItem - 1, true)
    }

    private fun onThirdPageForward(view: View) {
        val currentItem = binding.viewPager.currentItem
        binding.viewPager.setCurrentItem(currentItem + 1, true)
    }

    private fun onThirdPageBackward(view: View) {
        val currentItem = binding.viewPager.currentItem
        binding.viewPager.setCurrentItem(currentItem - 1, true)
    }

    private fun onPermissionPageBackward(view: View) {
        val currentItem = binding.viewPager.currentItem
        binding.viewPager.setCurrentItem(currentItem - 1, true)
    }

    /**
     * Must run before setupPages, which attaches vpAdapter to the pager. The lateinit field would
     * throw if it were read first. The adapter is built over pageViews while the list is still
     * empty, and setupPages fills it before attaching.
     */
    private fun setupViewPager() {
        vpAdapter = ViewListPagerAdapter(pageViews)
        binding.startButton.setOnClickListener { onGetStartedClick(it) }
    }

    private inner class PageChangeListener(private val count: Int) :
        ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            // With count 4, position 3 makes the start button visible, fades it to alpha 1 over
            // 500 ms and hides the logo. Positions 0 to 2 reverse this with a fade to 0.
            if (position == count - 1) {
                binding.startButton.visibility = View.VISIBLE
                if (batteryAnimator == null) {
                    batteryAnimator = binding.startButton.animate()
                } else {
                    // Cancels the fade in progress so it does not fight the new target alpha.
                    batteryAnimator!!.cancel()
                }
                batteryAnimator!!.alpha(1f).setDuration(500).start()
                binding.logoImage.visibility = View.INVISIBLE
            } else {
                binding.startButton.visibility = View.INVISIBLE
                if (batteryAnimator == null) {
                    batteryAnimator = binding.startButton.animate()
                } else {
                    batteryAnimator!!.cancel()
                }
                batteryAnimator!!.alpha(0f).setDuration(500).start()
                binding.logoImage.visibility = View.VISIBLE
            }
        }

        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageScrolled(
            position: Int, positionOffset: Float, positionOffsetPixels: Int,
        ) {
        }
    }

    private fun onGetStartedClick(view: View) {
        startWelcomeFlow()
    }

    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            customizedBatteryOptimizationSetting = savedInstanceState.getBoolean(
                "customizedBatteryOptimizationSetting"
            )
        }
    }

    /**
     * Order matters here. Views are touched only after the binding is inflated, and the flag is
     * restored before onMAMResume reads it.
     */
    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        binding = NewWelcomeBinding.inflate(LayoutInflater.from(this))
        setContentView(binding.root)
        restoreState(savedInstanceState)
        setupViewPager()
        setupPages()
    }

    /**
     * Ignores out-of-range indexes, so a click that maps past the last page does nothing.
     */
    private fun setCurrentPage(index: Int) {
        if (index >= 0 && index < vpAdapter.count) {
            binding.viewPager.currentItem = index
        }
    }

    /**
     * Adds 10 dp, converted to pixels, to the existing top margin in place. The view's params must
     * be GridLayout.LayoutParams, or the cast throws ClassCastException.
     */
    private fun addTopMargin(view: View) {
        val lp = view.layoutParams as GridLayout.LayoutParams
        lp.setMargins(
            lp.leftMargin,
            lp.topMargin + DensityUtils.dpToPx(this, 10f),
            lp.rightMargin,
            lp.bottomMargin
        )
    }

    /**
     * Uses the clicked view's position among its parent's children as the page index. For example,
     * the third child selects page 2.
     */
    override fun onClick(v: View) {
        val parent = v.parent as ViewGroup
        val index = parent.indexOfChild(v)
        setCurrentPage(index)
    }

    override fun onMAMResume() {
        super.onMAMResume()
        // The flag is cleared before continuing so that a later resume does not run the chain
        // again.
        if (customizedBatteryOptimizationSetting) {
            customizedBatteryOptimizationSetting = false
            ensureFullScreenIntentThenFinish()
        }
    }

    /**
     * Saved under the same key that restoreState reads, so the flow still resumes if the activity
     * is recreated while the user is in manual settings.
     */
    override fun onMAMSaveInstanceState(outState: Bundle) {
        super.onMAMSaveInstanceState(outState)
        outState.putBoolean(
            "customizedBatteryOptimizationSetting",
            customizedBatteryOptimizationSetting
        )
    }

}
