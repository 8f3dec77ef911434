/*
 * Lists only voicemails from the Sent folder, reusing the InboxFragment screen in read-only mode.
 * super.onViewCreated runs first, so emptyTextView is ready before the Sent empty-state icon and
 * text are set on it.
 */
package com.cisco.jabber.vvm

import android.os.Bundle
import android.view.View
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailFolderType
import com.cisco.jabber.vvm.VMFilterAdapter.VMFilterItem

class SentVoicemailFragment : InboxFragment() {

  override fun getVoicemails(): List<Voicemail> {
    val vmSender = ArrayList<Voicemail>()
    // A new list is built from the player's full list on every call, so it matches the player's
    // current contents.
    for (vm in vvmPlayer.getVoicemails()) {
      if (vm.folderType == VoicemailFolderType.Sent)
        vmSender.add(vm)
    }
    return vmSender
  }

  override fun isReadOnly(): Boolean {
    return true
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Empty view for the Sent filter
    emptyTextView.setCompoundDrawablesWithIntrinsicBounds(0, VMFilterItem.SENT.emptyDrawableId, 0,
        0)
    emptyTextView.setText(VMFilterItem.SENT.emptyStringId)
  }
}
