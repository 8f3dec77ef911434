/*
 * Lists unread voicemails, leaving out those in the Sent folder, on the InboxFragment screen. The
 * filtered list is stored in a field that is filled once in onViewCreated and cleared in
 * onDestroyView. getVoicemails therefore returns an empty list before the view exists and the
 * snapshot from view creation after that.
 */
package com.cisco.jabber.vvm

import android.os.Bundle
import android.view.View
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailFolderType
import com.cisco.jabber.vvm.VMFilterAdapter.VMFilterItem

class UnreadVoicemailFragment : InboxFragment() {

  private val voicemails = ArrayList<Voicemail>()

  private fun loadUnread() {
    voicemails.clear()
    voicemails.addAll(vvmPlayer.getVoicemails().filter { vm ->
      vm.read == false && vm.folderType != VoicemailFolderType.Sent
    })
  }

  override fun getVoicemails(): List<Voicemail> {
    return voicemails
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Clearing here makes a recreated view start from a fresh load rather than the old snapshot.
    voicemails.clear()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Empty view for the Unread filter
    emptyTextView.setCompoundDrawablesWithIntrinsicBounds(
        0, VMFilterItem.UNREAD.emptyDrawableId, 0, 0
    )
    emptyTextView.setText(VMFilterItem.UNREAD.emptyStringId)

    // This runs after super.onViewCreated, so the list is empty during the parent's view setup.
    loadUnread()
  }
}
