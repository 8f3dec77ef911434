/*
 * Shows a half-height browser screen that hosts one of two fragments in its ecmPreview container,
 * chosen by whether the launching intent carries the remote URL extra. start() supplies that URL
 * along with the file, message and conversation ids, so it opens EcmBrowserFragment.
 * startFromFragment() supplies only the chat preview count, so it opens EcmBrowserFilesFragment,
 * which reads that count back from this activity's intent. setTitleAndSubtitle uses binding, so it
 * can only be called after onMAMCreate has inflated the layout.
 */
package com.cisco.jabber.service.ecm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.cisco.im.intune.R
import app.startup.HalfDisplayActivity
import app.ui.binding.EcmBrowserActivityBinding

class EcmBrowserActivity : HalfDisplayActivity() {
    /**
     * Set in onMAMCreate; any access before that throws.
     */
    private lateinit var binding: EcmBrowserActivityBinding

    companion object {
        @JvmStatic
        fun start(
            context: Context,
            remoteUrl: String?,
            fileId: String,
            msgId: String,
            conversationUri: String,
        ) {
            val browserIntent = Intent(context, EcmBrowserActivity::class.java)
            // The key is stored even when remoteUrl is null, so hasExtra in onMAMCreate still
            // picks EcmBrowserFragment.
            browserIntent.putExtra("ECM_FILE_REMOTE_URL", remoteUrl)
            browserIntent.putExtra("ECM_FILE_ID", fileId)
            browserIntent.putExtra("ECM_MSG_ID", msgId)
            browserIntent.putExtra("ECM_CONVERSATION_URI", conversationUri)

            context.startActivity(browserIntent)
        }

        @JvmStatic
        fun startFromFragment(fragment: Fragment, previewCount: Int) {
            val intent = Intent(fragment.context, EcmBrowserActivity::class.java)
            // EcmBrowserFilesFragment subtracts this count from its ten-file limit; a missing
            // extra is read as 0.
            intent.putExtra("CHAT_PREVIEW_COUNT", previewCount)

            fragment.startActivity(intent)
        }
    }

    fun setTitleAndSubtitle(fileName: String, fileSize: String) {
        binding.toolbar.title = fileName
        binding.toolbar.subtitle = fileSize
    }

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)

        binding = EcmBrowserActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The toolbar's back arrow closes the whole activity rather than popping the fragment.
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }

        // This checks only that the key is present, not that its value is non-null.
        if (intent.hasExtra("ECM_FILE_REMOTE_URL")) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.ecmPreview, EcmBrowserFragment())
                .commit()
        } else {
            supportFragmentManager.beginTransaction()
                .replace(R.id.ecmPreview, EcmBrowserFilesFragment())
                .commit()
        }
    }
}
