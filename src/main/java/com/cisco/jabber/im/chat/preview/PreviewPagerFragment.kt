/*
 * Hosts a ViewPager over the files that ChatFilePreviewHelper returns for the conversation,
 * message and file named in the activity's intent, and opens at the index it returns with them.
 * Each page is a FullScreenPreviewFragment created with this fragment as its PreviewController.
 * Through that interface, setActions and showControls update the activity's title and actions and
 * the single action button. A tap on the button goes to whichever page is visible at that moment.
 */
package com.cisco.jabber.im.chat.preview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.startup.BaseFragment
import com.cisco.im.intune.R
import com.cisco.jabber.ui.setVisibleOrGone

/**
 * Pages through the files of a chat, starting at the file the activity was opened for
 * (PREVIEW_CONVERSATION_ID, PREVIEW_MESSAGE_ID, PREVIEW_MESSAGE_FILE_ID). The visible page sets the
 * title and the action button; the button performs the page's action.
 */
class PreviewPagerFragment : BaseFragment(), PreviewController {

    private var pager: ViewPager? = null
    private var actionButton: Button? = null
    private var files: List<PreviewFile> = emptyList()
    private var controlsShown = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.preview_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val intent = requireActivity().intent
        // A missing extra is passed as an empty string. Null files become an empty list, which
        // leaves the pager with no pages.
        val (index, previewFiles) = ChatFilePreviewHelper.retrievePendingPreviewFiles(
            intent.getStringExtra("PREVIEW_CONVERSATION_ID") ?: "",
            intent.getStringExtra("PREVIEW_MESSAGE_ID") ?: "",
            intent.getStringExtra("PREVIEW_MESSAGE_FILE_ID") ?: ""
        )
        files = previewFiles ?: emptyList()

        val viewPager: ViewPager = view.findViewById(R.id.preview_pager)
        viewPager.adapter = object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment =
                FullScreenPreviewFragment.create(files[position], this@PreviewPagerFragment)

            override fun getCount(): Int = files.size
        }
        // An index outside the list, such as -1, or 3 with two files, leaves the pager on its
        // first page.
        if (index in files.indices) {
            viewPager.currentItem = index
        }
        pager = viewPager

        val button: Button = view.findViewById(R.id.preview_action)
        // The page is looked up at tap time, so the button acts for the page visible then; with no
        // pages it does nothing.
        button.setOnClickListener { currentPage()?.performAction() }
        actionButton = button
    }

    private fun currentPage(): FullScreenPreviewFragment? {
        val viewPager = pager ?: return null
        val adapter = viewPager.adapter ?: return null
        if (adapter.count == 0) {
            return null
        }
        // instantiateItem hands back the fragment the adapter already holds for the current
        // position, or creates it; the as? cast gives null for anything that is not a
        // FullScreenPreviewFragment.
        return adapter.instantiateItem(viewPager, viewPager.currentItem) as? FullScreenPreviewFragment
    }

    override fun setActions(action: PreviewActions, name: String, size: String, isEcm: Boolean) {
        (activity as? FullScreenPreviewActivity)?.setTitleInfo(name, size)
        // A cloud file gets the share-link label whatever its action: isEcm true with DOWNLOAD
        // still reads copy_share_link.
        actionButton?.setText(
            when {
                isEcm -> R.string.copy_share_link
                action == PreviewActions.DOWNLOAD -> R.string.download
                action == PreviewActions.EXPORT -> R.string.preview_export
                else -> R.string.button_open
            }
        )
    }

    override fun showControls(show: Boolean) {
        // Remembered so onViewTap can flip it. It starts true, so the first tap hides the
        // controls.
        controlsShown = show
        (activity as? FullScreenPreviewActivity)?.setActionsEnabled(show)
        actionButton?.setVisibleOrGone(show)
    }

    override fun onViewTap() {
        showControls(!controlsShown)
    }
}
