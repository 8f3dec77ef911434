/*
 * Shows a team conversation's avatar and title, and lets the user edit both when the
 * conversation's capabilities allow a title change. onCreate looks up the conversation by an id
 * taken from the host activity's intent. onViewCreated binds the views, restores pending edits
 * from saved state and draws the avatar, and onCreateOptionsMenu adds the edit and done items and
 * applies the current mode. Edits stay pending in cachedImageUri, needDeleteAvatar and the text
 * field until Done saves the avatar, then the name, and finishes the activity. A new photo passes
 * from the choice dialog through a permission launcher, the camera or content picker, and a crop
 * step before reaching onImagePickResult.
 */
package com.cisco.jabber.im.teams

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import app.startup.BaseFragment
import com.cisco.im.intune.R
import com.cisco.jabber.common.util.BitmapDecoder
import com.cisco.jabber.contact.AvatarLoader
import com.cisco.jabber.contact.profile.AvatarPhotoHelper
import com.cisco.jabber.im.chat.filetransfer.FileTransferHelper
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.im.IMConversation
import com.cisco.jabber.system.widgets.AvatarImageView
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.PermissionUtils
import com.cisco.jabber.utils.Uri2Path
import app.chatroom.AvatarColors
import app.compat.ActivityFinder
import app.compat.ViewUtils
import com.bumptech.glide.Glide as ImageLoader
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.snackbar.Snackbar

class TeamsProfileFragment : BaseFragment(), View.OnClickListener, IMConversation.SubjectTitleListener, TextWatcher {
    /**
     * These views are bound in onViewCreated and dereferenced with !!, so any method that touches
     * them relies on the view already existing.
     */
    private var avatarView: AvatarImageView? = null
    private var nameEdit: EditText? = null
    private var nameText: TextView? = null
    private var avatarEditImage: ImageView? = null
    private var nameSwitcher: ViewSwitcher? = null

    /**
     * Saved and restored across recreation; it decides whether the edit icon, the text field and
     * the done item are shown.
     */
    private var isEditMode: Boolean = false

    private var conversation: IMConversation? = null

    /**
     * These stay null when the capability check in onCreateOptionsMenu fails, so setEditMode and
     * afterTextChanged check them before use.
     */
    private var doneMenuItem: MenuItem? = null
    private var editMenuItem: MenuItem? = null

    /**
     * The local path of the cropped image waiting to be uploaded; a non-empty value means a new
     * avatar is pending.
     */
    private var cachedImageUri: String? = null

    private var avatarContainer: View? = null
    /**
     * Set by the dialog's delete choice and cleared when a new crop arrives; while it is true,
     * saving removes the room avatar instead of uploading one.
     */
    private var needDeleteAvatar = false
    /**
     * Holds the restored edited text until setEditMode uses it once, then resets it to "" so later
     * calls fall back to the title.
     */
    private var cachedEditedName: String? = null
    /**
     * Kept as a field because the TakePicture callback only receives a success flag and needs this
     * uri to start the crop.
     */
    private var cameraUri: Uri? = null
    /**
     * Receives the crop result that both the camera path and the picker path end in.
     */
    private val activityResultLauncher = registerActivityResult(ActivityResultCallback<ActivityResult?> { result: ActivityResult? -> this.onImagePickResult(result) })

    /**
     * On grant, opens the content picker for any image type; on denial, shows a snackbar and goes
     * no further.
     */
    private val storagePermissionLauncher: ActivityResultLauncher<Array<String?>?> = PermissionUtils.registerFragmentPermissionLauncher(this) { granted: Boolean? ->
        if (granted == true) {
            this.pickMediaLauncher.launch("image/*")
        }
        else {
            ActivityFinder.showSnackbar(this.activity, this.view, R.string.permission_pick_photo_not_granted, Snackbar.LENGTH_LONG)
        }
    }


    /**
     * A new camera uri is created for each grant, so every photo taken gets its own target.
     */
    private val cameraPermissionLauncher: ActivityResultLauncher<Array<String?>?> = PermissionUtils.registerFragmentPermissionLauncher(this) { granted: Boolean? ->
        if (granted == true) {
            cameraUri = FileTransferHelper.createCameraUri()
            takePictureLauncher.launch(cameraUri)
        }
        else {
            ActivityFinder.showSnackbar(this.activity, this.view, R.string.permission_take_photo_not_granted, Snackbar.LENGTH_LONG)
        }
    }

    /**
     * The callback gets a null uri when the user leaves the picker without choosing anything.
     */
    private val pickMediaLauncher: ActivityResultLauncher<String?> = this.registerForActivityResult(ActivityResultContracts.GetContent(), ActivityResultCallback { uri: Uri? -> this.onPhotoPicked(uri) })

    private val takePictureLauncher: ActivityResultLauncher<Uri?> = this.registerForActivityResult(ActivityResultContracts.TakePicture(), ActivityResultCallback { success: Boolean? ->
        this.onTakePictureResult(success)
    })

    /**
     * Only an OK result changes state: the crop uri becomes a file path, is shown at once, and
     * clears an earlier delete so the new photo wins on save.
     */
    private fun onImagePickResult(result: ActivityResult?) {
        if (result!!.resultCode == Activity.RESULT_OK) {
            cachedImageUri = Uri2Path.getPathFromUri(this.context, AvatarPhotoHelper.extractResultUri(result.data))
            loadPendingAvatar()
            needDeleteAvatar = false
        }
    }

    /**
     * Cancels any pending image load first so it cannot later overwrite the initials, then draws
     * the initial and colour derived from the current title.
     */
    private fun showAvatarPlaceholder() {
        ImageLoader.with(avatarView!!).clear(avatarView!!)
        if (conversation != null) {
            val subjectTitle = conversation!!.title
            avatarView!!.setInitials(AvatarColors.initialOf(subjectTitle), AvatarColors.colorFor(subjectTitle))
        }
    }

    /**
     * Precedence: a marked delete shows initials, a pending image is shown next, then the
     * bookmark's stored avatar bytes for room conversations, and initials otherwise.
     */
    private fun loadTeamAvatar() {
        if (conversation == null) return
        val subjectTitle = conversation!!.title
        if (needDeleteAvatar) {
            avatarView!!.setInitials(AvatarColors.initialOf(subjectTitle), AvatarColors.colorFor(subjectTitle))
            return
        }
        if (TextUtils.isEmpty(cachedImageUri)) {
            val bookmark = conversation!!.getConversationInstance().bookmark
            if (conversation!!.isRoomConversation() && bookmark != null && bookmark.avatar != null) {
                ImageLoader.with(avatarView!!).clear(avatarView!!)
                AvatarLoader.showAvatarBytes(avatarView, bookmark.avatar!!.imgInfo.data)
            }
            else {
                avatarView!!.setInitials(AvatarColors.initialOf(subjectTitle), AvatarColors.colorFor(subjectTitle))
            }
        }
        else {
            loadPendingAvatar()
        }
    }

    private fun launchPhotoPicker() {
        storagePermissionLauncher.launch(PermissionUtils.storagePermissions)
    }

    private fun onPhotoPicked(uri: Uri?) {
        if (uri != null) {
            AvatarPhotoHelper.startCrop(this, activityResultLauncher, uri, false)
        }
    }

    /**
     * Loads the pending file as a circle-cropped bitmap, keeping the current drawable as the
     * placeholder; with no disk cache, the file is decoded again on each load.
     */
    private fun loadPendingAvatar() {
        if (!TextUtils.isEmpty(cachedImageUri)) {
            ImageLoader.with(avatarView!!).clear(avatarView!!)
            val request = ImageLoader.with(avatarView!!).asBitmap().load(cachedImageUri).dontAnimate().circleCrop()
            val placeholder = avatarView!!.getDrawable()
            request.placeholder(placeholder).diskCacheStrategy(DiskCacheStrategy.NONE).into(avatarView!!)
        }
    }

    /**
     * A marked delete wins and uploads nothing. Otherwise an upload happens only when an image is
     * pending, the network is up and the file decodes. With no network a toast is shown, and a
     * failed decode sends nothing.
     */
    private fun saveTeamAvatar() {
        if (conversation == null) return
        if (needDeleteAvatar) {
            JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().removeRoomAvatar(conversation!!.uri)
            return
        }
        if (!TextUtils.isEmpty(cachedImageUri)) {
            // The decoded bitmap is used only to fill in the thumbnail's width and height.
            val bitmap = BitmapDecoder.decodeFile(cachedImageUri, BitmapDecoder.BitmapType.AVATAR)
            if (JabberUtils.isNetworkConnected()) {
                val avatar = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().createThumbnailInfo()
                avatar.thumbnailPath = cachedImageUri
                if (bitmap != null) {
                    avatar.height = bitmap.height
                    avatar.width = bitmap.width
                    JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().updateRoomAvatar(conversation!!.uri, avatar)
                    Logger.debug(Logger.LoggerModule.IM, this, "updateTeamAvatar()", "editTeamsAvatar done.")
                }
            }
            else {
                AvatarPhotoHelper.showPhotoFailToast(requireContext())
            }
        }
    }

    /**
     * Sends the title only when it is non-empty and differs from the current one; for example, a
     * field holding the unchanged title or left blank sends no update.
     */
    private fun saveTeamName() {
        val newSubjectText = nameEdit!!.text.toString()
        if (conversation != null) {
            if (!TextUtils.isEmpty(newSubjectText) && newSubjectText != conversation!!.title) {
                conversation!!.updateConversationTitle(newSubjectText)
            }
        }
    }

    /**
     * hasAvatar chooses the item array that includes the delete entry; the chosen index is handled
     * in onEditPhotoActionSelected.
     */
    private fun showAvatarEditDialog(hasAvatar: Boolean) {
        val builder = AlertDialog.Builder(requireActivity())
                .setTitle(R.string.profile_edit_photo_action_title)
        val items = if (hasAvatar) R.array.profile_edit_photo_actions_with_delete
        else R.array.profile_edit_photo_actions
        val dialog = builder.setItems(items) { dialog, clickWhat: Int ->
            onEditPhotoActionSelected(
                    dialog,
                    clickWhat
            )
        }.create()
        dialog.show()
        dialog.setCanceledOnTouchOutside(true)
    }

    private fun onEditPhotoActionSelected(dialog: DialogInterface?, clickWhat: Int) {
        // Index 0 asks for camera permission, 1 asks for storage permission before the picker, and
        // 2 marks the avatar for deletion.
        when (clickWhat) {
            0 -> {
                requestCameraPermission()
            }

            1 -> {
                launchPhotoPicker()
            }

            // Deleting only marks and redraws here; the removal request is sent when Done is
            // pressed.
            2 -> {
                needDeleteAvatar = true
                showAvatarPlaceholder()
            }

            else -> {}
        }
    }

    private fun requestCameraPermission() {
        cameraPermissionLauncher.launch(PermissionUtils.cameraPermissions)
    }

    private fun onTakePictureResult(success: Boolean?) {
        // A cancelled or failed capture, or a missing camera uri, ends here without starting the
        // crop.
        if (success==true) {
            if (cameraUri == null) return
            AvatarPhotoHelper.startCrop(this, activityResultLauncher, cameraUri!!, true)
        }
    }

    /**
     * Switcher child 0 is the read-only label and child 1 is the text field. Does nothing if the
     * conversation is null.
     */
    private fun setEditMode(isEditMode: Boolean) {
        if (conversation == null) return
        val subjectTitle = conversation!!.title
        this.isEditMode = isEditMode
        if (isEditMode) {
            avatarEditImage!!.visibility = View.VISIBLE
            nameSwitcher!!.displayedChild = 1
            // A restored edited name takes priority over the title, and only for the first call
            // after restore.
            if (TextUtils.isEmpty(cachedEditedName)) {
                nameEdit!!.setText(subjectTitle)
            }
            else {
                nameEdit!!.setText(cachedEditedName)
                cachedEditedName = ""
            }
        }
        else {
            avatarEditImage!!.visibility = View.GONE
            nameSwitcher!!.displayedChild = 0
            nameText!!.text = subjectTitle
        }

        // Done and Edit are shown alternately, so exactly one is visible while both exist.
        if (doneMenuItem != null && editMenuItem != null) {
            doneMenuItem!!.isVisible = isEditMode
            editMenuItem!!.isVisible = !isEditMode
        }
        // The avatar opens the photo dialog only in edit mode.
        avatarContainer!!.isClickable = isEditMode
    }

    override fun onSubjectChanged() {
    }

    /**
     * Done is enabled when the field holds a non-empty name that differs from the title, or when a
     * photo is pending or a delete is marked. For example, with title "Ops", the text "Ops" and
     * nothing pending it is disabled, and "Ops2" enables it.
     */
    override fun afterTextChanged(s: Editable) {
        if (doneMenuItem != null) {
            if (doneMenuItem!!.isVisible && conversation != null) {
                val newSubjectText = nameEdit!!.text.toString()
                doneMenuItem!!.isEnabled = ((!TextUtils.isEmpty(newSubjectText) && !TextUtils.equals(newSubjectText, conversation!!.title)) || (!TextUtils.isEmpty(cachedImageUri) || needDeleteAvatar))
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    /**
     * Keeps the read-only label in step when the title changes elsewhere.
     */
    override fun onTitleChanged() {
        if (conversation != null) {
            nameText!!.text = conversation!!.title
        }
    }

    /**
     * When offline, a toast is shown and nothing else happens. In edit mode the dialog offers
     * delete only if the bookmark holds an avatar, and Done is enabled as soon as the dialog
     * opens, even if it is then dismissed.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.avatar_container -> {
                if (!ChatUtils.checkNotConnectedAndToast(this.activity)) {
                    if (isEditMode && conversation != null) {
                        val bookmark = conversation!!.getConversationInstance().bookmark
                        showAvatarEditDialog(bookmark != null && bookmark.avatar != null)
                        doneMenuItem!!.isEnabled = true
                    }
                }
            }
        }
    }

    /**
     * The id comes from the activity intent, not from fragment arguments; an unknown id leaves the
     * conversation null, and most methods then return early.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = this.requireActivity().intent
        val conversationId = arguments.getStringExtra(KEY_TEAMS_CONVERSATION_ID)
        conversation = JcfServiceManager.getInstance().getImServiceManager().getConversation(conversationId)
    }

    /**
     * The menu is inflated only when the title may be edited; setEditMode runs here so the new
     * items match a mode restored in onViewCreated.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (conversation != null && conversation!!.getConversationInstance().capabilities != null) {
            if (conversation!!.getConversationInstance().capabilities.editConversationTitle) {
                inflater.inflate(R.menu.teams_profile_menu, menu)
                editMenuItem = menu.findItem(R.id.edit_team_profile)
                doneMenuItem = menu.findItem(R.id.edit_done)
            }
        }
        setEditMode(isEditMode)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.teams_profile, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.edit_team_profile -> setEditMode(true)
            // When offline, a toast is shown and the screen stays open; otherwise the avatar is
            // saved, then the name, and the activity closes.
            R.id.edit_done -> {
                if (!ChatUtils.checkNotConnectedAndToast(this.activity)) {
                    saveTeamAvatar()
                    saveTeamName()
                    this.activity?.finish()
                }
            }
        }
        // Returns the superclass result in every case, even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_IS_EDIT_MODE, isEditMode)
        outState.putBoolean(NEED_DELETE_AVATAR, needDeleteAvatar)
        outState.putString(KEY_CACHED_IMAGE, cachedImageUri)
        // The edited text is stored only in edit mode, because outside it the field is not shown.
        if (isEditMode) {
            outState.putString(KEY_CACHED_EDITED_NAME, nameEdit!!.text.toString())
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        avatarView = ViewUtils.requireViewByIdOrThrow(view, R.id.team_avatar) as AvatarImageView?
        nameText = ViewUtils.requireViewByIdOrThrow(view, R.id.team_name_text) as TextView?
        nameEdit = ViewUtils.requireViewByIdOrThrow(view, R.id.team_name_edit) as EditText?
        avatarEditImage = ViewUtils.requireViewByIdOrThrow(view, R.id.avatar_edit_image) as ImageView?
        nameSwitcher = ViewUtils.requireViewByIdOrThrow(view, R.id.name_switcher) as ViewSwitcher?
        avatarContainer = ViewUtils.requireViewByIdOrThrow(view, R.id.avatar_container)
        avatarContainer!!.setOnClickListener(this)
        nameEdit!!.addTextChangedListener(this)
        // State is restored before loadTeamAvatar, so a pending image or a marked delete is
        // redrawn after recreation.
        if (savedInstanceState != null) {
            isEditMode = savedInstanceState.getBoolean(KEY_IS_EDIT_MODE)
            needDeleteAvatar = savedInstanceState.getBoolean(NEED_DELETE_AVATAR)
            cachedImageUri = savedInstanceState.getString(KEY_CACHED_IMAGE)
            if (isEditMode) {
                cachedEditedName = savedInstanceState.getString(KEY_CACHED_EDITED_NAME)
            }
        }
        loadTeamAvatar()
    }

    companion object {
        /**
         * The name of the intent extra that carries the conversation id.
         */
        private const val KEY_TEAMS_CONVERSATION_ID = "KEY_TEAMS_CONVERSATION_ID"

        /**
         * Keys for the saved-state bundle written in onSaveInstanceState and read in
         * onViewCreated.
         */
        private const val KEY_IS_EDIT_MODE = "isEditMode"
        private const val NEED_DELETE_AVATAR = "needDeleteAvatar"
        private const val KEY_CACHED_IMAGE = "cachedImageUri"
        private const val KEY_CACHED_EDITED_NAME = "cachedEditedName"
    }
}
