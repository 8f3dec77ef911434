/*
 * Builds a single-choice AlertDialog fragment from arguments packed by its Builder, and posts each
 * tap as a ChoiceResult on the default EventBus before dismissing. Builder.build validates the
 * choices, title and tag, then stores them in the fragment's Bundle under the companion keys,
 * along with the initial position and a cancelable flag. onCreateDialog reads that Bundle back
 * into fields before building the dialog, so the values come from arguments even when the fragment
 * is re-created. show adds the fragment with a commit that tolerates state loss, and logs an
 * IllegalStateException instead of throwing it.
 */
package app.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.cisco.jabber.utils.Logger
import org.greenrobot.eventbus.EventBus

/**
 * Single-choice alert dialog.
 * - Shows single-choice dialog with a list of choices and the current choice.
 * - On choice selected the results are posted on EventBus as ChoiceResult objects,
 *   carrying the tapped position, its text and the dialog tag.
 */
class SingleChoiceDialog : DialogFragment(), DialogInterface.OnClickListener {

    /**
     * Builder for the single choice dialog.
     */
    class Builder {

        private var title: String? = null
        private var choices: Array<String>? = null
        private var selectedIndex = 0
        /**
         * The builder never changes this, so every built dialog is stored as cancelable.
         */
        private val cancelable = true
        private var dialogTag: String? = null
        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setChoices(singleChoiceItems: Array<String>): Builder {
            choices = singleChoiceItems
            return this
        }

        fun setSelectedIndex(selectedIndex: Int): Builder {
            this.selectedIndex = selectedIndex
            return this
        }

        fun setDialogTag(tag: String): Builder {
            dialogTag = tag
            return this
        }

        fun build(): SingleChoiceDialog {
            val args = Bundle()
            val instance = SingleChoiceDialog()
            val choices = this.choices

            // The checks run in the order choices, title, tag, so the first missing one decides
            // the exception message; all three must be set before build.
            if (choices == null || choices.isEmpty()) {
                throw IllegalArgumentException("Cannot create a SingleChoice fragment with zero single choices.")
            }
            args.putStringArray(CHOICE, choices)

            if (TextUtils.isEmpty(title)) {
                throw IllegalArgumentException("Cannot create a SingleChoice fragment without a title.")
            }
            args.putString(TITLE, title)

            if (TextUtils.isEmpty(dialogTag)) {
                throw IllegalArgumentException("Cannot create a SingleChoice fragment without a dialogTag.")
            }
            args.putString(DIALOG_TAG, dialogTag)
            // selectedIndex is not range-checked; it reaches setSingleChoiceItems unchanged as the
            // initially checked row, where -1 leaves no row checked.
            args.putInt(POSITION, selectedIndex)
            args.putBoolean(DIALOG_CANCELABLE, cancelable)

            instance.arguments = args
            return instance
        }
    }

    private var title: String? = null
    private var choices: Array<String>? = null
    private var selectedIndex = 0
    /**
     * This stays false until readArguments copies the stored flag, so a fragment with no arguments
     * is not cancelable.
     */
    private var cancelable = false
    private var dialogTag: String? = null

    /**
     * Read fragment arguments
     */
    private fun readArguments() {
        // Nothing happens when arguments is null, and all fields keep their defaults; an empty
        // title, choice array or tag is skipped, so that field keeps its previous value.
        arguments?.let { strictArguments ->
            strictArguments.getString(TITLE).let {
                if (!TextUtils.isEmpty(it)) {
                    this.title = it
                }
            }
            strictArguments.getStringArray(CHOICE).let {
                if (!it.isNullOrEmpty()) {
                    this.choices = it
                }
            }
            strictArguments.getString(DIALOG_TAG).let {
                if (!TextUtils.isEmpty(it)) {
                    this.dialogTag = it
                }
            }
            this.selectedIndex = strictArguments.getInt(POSITION)
            this.cancelable = strictArguments.getBoolean(DIALOG_CANCELABLE)
        }
    }

    override fun onClick(dialog: DialogInterface, i: Int) {
        // i is the tapped row's index into choices. The !! assertions rely on readArguments having
        // filled choices and dialogTag, which build requires. The event is posted before the
        // dialog is dismissed.
        EventBus.getDefault().post(ChoiceResult(i, this.choices!![i], this.dialogTag!!))
        dialog.dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Arguments are read again on every dialog creation, so the fields always reflect the
        // Bundle rather than any earlier instance state.
        readArguments()

        val dialogBuilder = AlertDialog.Builder(requireContext())
        dialogBuilder.setTitle(this.title)
        dialogBuilder.setSingleChoiceItems(this.choices, this.selectedIndex, this)
        dialogBuilder.setCancelable(this.cancelable)
        return dialogBuilder.create()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            // Committing while allowing state loss lets the dialog be added even after the host
            // has saved its state, though the add may then be lost on restore.
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (exception: IllegalStateException) {
            Logger.log(
                Logger.LoggerModule.JABBER, SingleChoiceDialog::class.java, "show",
                "Illegal exception: %s", exception.toString()
            )
        }
    }

    /**
     * One of these is posted per tap; subscribers can compare tag with the builder's dialogTag to
     * tell apart dialogs that are open at the same time.
     */
    class ChoiceResult(val selectedIndex: Int, private val selectedText: String, val tag: String)

    companion object {

        private const val TITLE = "title"
        private const val CHOICE = "choice"
        private const val POSITION = "position"
        private const val DIALOG_TAG = "dialogTag"
        private const val DIALOG_CANCELABLE = "dialogCancelable"
    }
}
