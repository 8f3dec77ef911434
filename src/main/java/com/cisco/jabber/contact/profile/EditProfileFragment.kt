/*
 * Screen for editing a profile and replacing its avatar. `onCreate` resolves the contact from the
 * `fragment_identity` argument and builds the delegate. `onCreateView` builds the view holder and
 * presenter. The presenter's listener is registered in `onResume` and unregistered in `onPause`.
 * The Done action saves, then always pops the editor off the back stack. The avatar flow is a
 * chain of result launchers: edit click, then action dialog, then permission request, then camera
 * or image picker, then `AvatarPhotoHelper.startCrop`, then `avatarResultLauncher`, which sets the
 * avatar from a file path. All launchers are property initializers because the Activity Result API
 * requires registration before the fragment is started.
 */
package com.cisco.jabber.contact.profile

import android.app.Activity.RESULT_OK
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.cisco.im.intune.R
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.im.chat.filetransfer.FileTransferHelper
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.service.contact.profile.Phone
import com.cisco.jabber.service.contact.profile.ProfileDelegate
import com.cisco.jabber.utils.ChatSettings
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.Logger.LoggerModule
import com.cisco.jabber.utils.PermissionUtils
import com.cisco.jabber.utils.Uri2Path
import com.google.android.material.snackbar.Snackbar
import app.compat.KeyboardUtils
import app.compat.ActivityFinder
import app.startup.BaseFragment
import app.startup.HalfDisplayActivity
import app.startup.ToastHelper

class EditProfileFragment : BaseFragment(), View.OnClickListener, ProfileListener {

    private lateinit var viewHolder: EditProfileView
    private lateinit var presenter: ProfilePresenter
    private lateinit var profileDelegate: ProfileDelegate

    /**
     * Taken from `isRecentContact`; `onViewCreated` uses it to decide the tablet toolbar
     * behaviour.
     */
    private var ownProfile = false

    /**
     * Kept here because the `TakePicture` callback reports only a success flag, not the uri the
     * camera wrote to.
     */
    private var pendingPhotoUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing identity argument is searched for as an empty string.
        val contact = ContactUtils.findContact(requireArguments().getString("fragment_identity") ?: "")
        profileDelegate = ProfileDelegate.forContact(contact)
        ownProfile = profileDelegate.isRecentContact
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.done, menu)
        val optionsMenu = menu.findItem(R.id.menu_done)
        val actionView = optionsMenu.actionView
        // The `!!` throws if the menu item has no action view; `onClick` only reacts when the
        // clicked view's id is `done_text`.
        actionView!!.setOnClickListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.edit_profile_fragment, container, false)
        viewHolder = EditProfileView(view, this)
        presenter = ProfilePresenter(viewHolder, profileDelegate, true)
        viewHolder.setPresenter(presenter)
        setHasOptionsMenu(true)
        return view
    }

    override fun onDeleteClick() {
        //Do nothing
    }

    override fun onNameChanged(text: String) {
        //Do nothing
    }

    override fun onContactSelected(contact: Contact) {
        //Do nothing
    }

    override fun onBackClick() {
        //Do nothing
    }

    override fun onContactChanged(contact: Contact) {
        //Do nothing
    }

    override fun onPause() {
        // Pairs with `registerListener` in `loadProfileData`, so presenter updates arrive only
        // between resume and pause.
        presenter.unregisterListener()
        super.onPause()
    }

    override fun onAvatarClick(view: View) {
        //Do nothing
    }

    override fun onResume() {
        super.onResume()
        loadProfileData()
    }

    override fun onAddFavorite() {
        //Do nothing
    }

    override fun onPhoneCall(number: String) {
        //Do nothing
    }

    override fun onPhoneLongClick(address: String) {
        //Do nothing
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        baseActivity.setSupportActionBar(viewHolder.toolbar)
        // On a tablet showing someone else's profile, a `HalfDisplayActivity` host switches to
        // action mode; every other case shows the Up arrow instead.
        if (isTablet && !ownProfile) {
            val activity = baseActivity
            if (activity is HalfDisplayActivity) {
                activity.setUsesActionMode(true)
            }
        } else {
            supportActionBarOrNull?.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCancelClick() {
        //Do nothing
    }

    override fun onEditClick() {
        showEditPhotoDialog()
    }

    override fun onPhoneSelected(phone: Phone) {
        //Do nothing
    }

    override fun onEmailClick(email: String) {
        //Do nothing
    }

    override fun onFavoriteClick(state: ProfileDelegate.FavoriteState, view: View) {
        //Do nothing
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.done_text -> saveProfile()
        }
    }

    /**
     * Offline, nothing is committed and the fail toast shows. Online with `commitEditIfPresent`
     * false, no toast shows. Every path reaches `closeEditor`, so the editor closes even when
     * nothing was saved.
     */
    private fun saveProfile() {
        if (JabberUtils.isNetworkConnected()) {
            if (presenter.commitEditIfPresent()) {
                presenter.pause()
                Logger.log(LoggerModule.PROFILE, this, "saveProfile()", "saveProfile successfully.")
                val toast = ToastHelper.makeErrorToastFromText(activity, getString(R.string.profile_edit_profile_success), Toast.LENGTH_LONG)
                toast.show()
                KeyboardUtils.hideKeyboard(activity)
            }
        } else {
            presenter.resume()
            val toast = ToastHelper.makeWarningToastFromText(activity, getString(R.string.profile_edit_profile_fail), Toast.LENGTH_LONG)
            toast.show()
        }
        closeEditor()
    }

    fun closeEditor() {
        presenter.resume()
        KeyboardUtils.hideKeyboard(baseActivity)
        // Inclusive pop removes the `editing_fragment` entry together with everything stacked
        // above it.
        parentFragmentManager.popBackStack("editing_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    private fun loadProfileData() {
        presenter.registerListener()
        presenter.refreshAll()
    }

    private fun showEditPhotoDialog() {
        // When chat is disabled the edit click does nothing at all.
        if (!ChatSettings.isChatDisabled(activity)) {
            val alertDialog: AlertDialog = AlertDialog.Builder(requireActivity())
                .setTitle(R.string.profile_edit_photo_action_title)
                .setItems(R.array.profile_edit_photo_actions) { dialog, item ->
                    this.onEditPhotoActionSelected(dialog, item)
                }
                .create()
            alertDialog.show()
            // Tapping outside the dialog dismisses it without choosing an action.
            alertDialog.setCanceledOnTouchOutside(true)
        }
    }

    // Item 0 takes a new photo with the camera, item 1 picks an existing image.
    private fun onEditPhotoActionSelected(dialog: DialogInterface, item: Int) {
        when (item) {
            0 -> requestCameraPermission()
            1 -> requestStoragePermission()
        }
    }

    private fun requestStoragePermission() {
        storagePermissionLauncher.launch(PermissionUtils.mediaPermissions)
    }

    private fun requestCameraPermission() {
        cameraPermissionLauncher.launch(PermissionUtils.cameraPermissions)
    }

    /**
     * Non-OK results, such as a cancelled crop, are dropped without feedback. Connectivity is
     * checked only after cropping, so an offline user loses the crop and sees the fail toast.
     */
    private val avatarResultLauncher = registerActivityResult { activityResult ->
        if (activityResult.resultCode == RESULT_OK) {
            val uri = AvatarPhotoHelper.extractResultUri(activityResult.data)
            if (JabberUtils.isNetworkConnected()) {
                // The delegate receives a file path converted from the uri, not the uri itself.
                profileDelegate.setAvatar(Uri2Path.getPathFromUri(context, uri))
                Logger.log(LoggerModule.PROFILE, this, "editAvatar()", "editAvatar successfully.")
                AvatarPhotoHelper.showPhotoSuccessToast(requireContext())
            } else {
                AvatarPhotoHelper.showPhotoFailToast(requireContext())
            }
        }
    }

    private val storagePermissionLauncher = PermissionUtils.registerFragmentPermissionLauncher(this) { isGranted ->
        if (isGranted) {
            // `GetContent` opens a picker filtered to images; the callback receives null if the
            // user backs out.
            pickImageLauncher.launch("image/*")
        } else {
            ActivityFinder.showSnackbar(activity, view, R.string.permission_pick_photo_not_granted, Snackbar.LENGTH_LONG)
        }
    }

    private val cameraPermissionLauncher = PermissionUtils.registerFragmentPermissionLauncher(this) { isGranted ->
        if (isGranted) {
            // The uri is stored before launching so `takePhotoLauncher` can find where the camera
            // wrote the photo.
            FileTransferHelper.createTempImageUri().also {
                pendingPhotoUri = it
                takePhotoLauncher.launch(it)
            }
        } else {
            ActivityFinder.showSnackbar(activity, view, R.string.permission_take_photo_not_granted, Snackbar.LENGTH_LONG)
        }
    }

    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Passing `false` makes the helper copy the picked image into its own file before
            // cropping.
            AvatarPhotoHelper.startCrop(this, avatarResultLauncher, uri, false)
        }
    }

    private val takePhotoLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            // The camera file is cropped in place; a failed or cancelled capture leaves
            // `pendingPhotoUri` set but unused.
            pendingPhotoUri?.let { photoUri ->
                AvatarPhotoHelper.startCrop(this, avatarResultLauncher, photoUri, true)
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(identity: String?): EditProfileFragment {
            val fragment = EditProfileFragment()
            val bundle = Bundle()
            bundle.putString("fragment_identity", identity)
            fragment.arguments = bundle
            return fragment
        }
    }
}
