/*
 * Autocomplete text field that keeps the keyboard's action key by clearing the no-enter-action
 * flag after the superclass fills in the editor info.
 */
package com.cisco.jabber.im.startchat

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import com.microsoft.intune.mam.client.widget.MAMAppCompatAutoCompleteTextView

class StartXmppChatEmailEditText(context: Context, attrs: AttributeSet?) : MAMAppCompatAutoCompleteTextView(context, attrs) {
    override fun onMAMCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
        val inputConnection = super.onMAMCreateInputConnection(outAttrs)
        if (outAttrs != null) {
            // When this flag is set, the keyboard shows a plain enter key instead of the editor
            // action. Clearing it lets actions such as Done reach the listener.
            outAttrs.imeOptions = outAttrs.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION.inv()
        }
        return inputConnection
    }
}
