/*
 * Shows a non-cancelable dialog with a file's name and its download percentage, and updates it
 * from event-bus events that match its file id. show2 builds the dialog and stores the name and id
 * as arguments, which onCreate reads back. onViewCreated fills in the views. The dialog listens on
 * the bus only between onStart and onStop. A matching FileTransferInfo with enabled set closes the
 * dialog, and any other matching one updates the percent text. The cancel button posts a
 * FileCancelEvent with the id before closing, and an IpChangedEvent that leaves no network also
 * closes the dialog.
 */
package com.cisco.jabber.im.chat.preview

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat.requireViewById
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.cisco.im.intune.R
import com.cisco.jabber.app.upgrade.IpChangedEvent
import com.cisco.jabber.utils.NetworkUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DownloadProgressDialog : DialogFragment() {
    private lateinit var fileNameTextView: TextView
    private lateinit var cancelButton: View
    private lateinit var downloadProgress: TextView
    private var fileName: String = ""
    private var fileId: String = ""
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    fun onEvent(event: FileTransferInfo) {
        // Events for other downloads are ignored, so several dialogs or downloads can share the
        // bus.
        if (event.fileId == fileId) {
            // The download manager posts enabled as true only when the state becomes
            // DownloadCompleted, and as false for percent changes.
            if (event.enabled) {
                //download complete
                dismiss()
            } else {
                //set progress
                downloadProgress.text = "${event.bytesTransferred} %"
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: IpChangedEvent) {
        // The dialog closes only if no connection remains after the address change; a change that
        // keeps connectivity leaves it open.
        if (NetworkUtils.isNetworkConnectionAvailable()) return
        dismiss()
    }

    private fun onCancelClicked(view: View) {
        EventBus.getDefault().post(FileCancelEvent(fileId))
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // retainInstance keeps this fragment and its fields across configuration changes. With
        // isCancelable false, back presses and outside taps do not close the dialog, which leaves
        // the cancel button as the user's way out.
        retainInstance = true
        isCancelable = false
        fileName = arguments?.getString("FILE_NAME") ?: ""
        fileId = arguments?.getString("FILE_ID") ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.download_progress_layout, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The guard avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        fileNameTextView = requireViewById<View>(view, R.id.progress_file_name) as TextView
        fileNameTextView.text = fileName
        downloadProgress = requireViewById<View>(view, R.id.download_progress) as TextView
        downloadProgress.text = "0 %"
        cancelButton = requireViewById(view, R.id.cancel_button)
        cancelButton.setOnClickListener { onCancelClicked(it) }
    }

    companion object {
        private fun newInstance(fileName: String, fileId: String): DialogFragment {
            val dialog = DownloadProgressDialog()
            val args = Bundle()
            args.putString("FILE_NAME", fileName)
            args.putString("FILE_ID", fileId)
            dialog.arguments = args
            return dialog
        }

        fun show2(fragmentManager: FragmentManager, fileName: String, fileId: String) {
            newInstance(fileName, fileId).show(fragmentManager, "DOWNLOAD_PROGRESS_DIALOG")
        }

    }
}
