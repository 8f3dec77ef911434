/*
 * Shows one chat file full screen, with a toolbar above a container that holds a single pager
 * fragment. startPreview puts the conversation, message and file ids into the launch Intent as
 * extras. onMAMCreate inflates the layout, makes the toolbar's navigation button finish the
 * activity, and installs the pager fragment under a fixed tag. The fragment inside can call
 * setTitleInfo and setActionsEnabled on this activity to change the toolbar.
 */
package com.cisco.jabber.im.chat.preview

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.cisco.im.intune.R
import com.cisco.jabber.app.BaseJabberActivity
import com.cisco.jabber.utils.Logger
import app.ui.binding.FullScreenPreviewBinding
import com.cisco.jabber.ui.setVisibleOrGone

class FullScreenPreviewActivity : BaseJabberActivity() {

    private lateinit var binding: FullScreenPreviewBinding
    private var previewFragment: PreviewPagerFragment? = null

    companion object {
        @JvmStatic
        fun startPreview(
            context: Context,
            conversationUri: String,
            msgId: String,
            fileId: String
        ) {
            Intent(context, FullScreenPreviewActivity::class.java).apply {
                putExtra("PREVIEW_CONVERSATION_ID", conversationUri)
                putExtra("PREVIEW_MESSAGE_ID", msgId)
                putExtra("PREVIEW_MESSAGE_FILE_ID", fileId)
                // An Application context has no task of its own, so Android requires
                // FLAG_ACTIVITY_NEW_TASK to start an activity from it. Activity contexts stay in
                // their current task.
                if (context is Application) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                Logger.debug(
                    Logger.LoggerModule.CONTACT,
                    "PREVIEW_FILE",
                    "startPreview",
                    "conversation id: $conversationUri, msg id: $msgId, fileId: $fileId"
                )

                context.startActivity(this)
            }
        }
    }

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        binding = FullScreenPreviewBinding.inflate(layoutInflater, null, false).apply {
            setContentView(this.root)
        }

        binding.toolbar.apply {
            setNavigationOnClickListener(::onBackClicked)
        }

        // After recreation the fragment manager has already restored the tagged fragment, so that
        // instance is reused. A failed lookup falls through to a new fragment.
        previewFragment = if (savedInstanceState != null) {
            supportFragmentManager.findFragmentByTag("PREVIEW_PAGER_FRAGMENT_TAG") as PreviewPagerFragment?
        } else {
            null
        } ?: PreviewPagerFragment()

        // The same tag is used so that the lookup above finds this fragment after the next
        // recreation.
        supportFragmentManager.beginTransaction().replace(
                R.id.previewViewPagerContainer,
                previewFragment!!,
                "PREVIEW_PAGER_FRAGMENT_TAG"
        ).commit()
    }

    fun setTitleInfo(fileName: String, fileSize:String){
        binding.toolbar.title = fileName
        binding.toolbar.subtitle = fileSize
    }

    fun setActionsEnabled(enabled: Boolean) {
        // This hides or shows the whole toolbar, including the title and the back button.
        binding.toolbar.setVisibleOrGone(enabled)
    }


    private fun onBackClicked(v: View) {
        finish()
    }
}
