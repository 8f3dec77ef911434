/*
 * Shows a progress layout as a dialog fragment whose window background is made transparent, so
 * only the inflated view appears over the screen below.
 */
package com.cisco.jabber.system.widgets

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.cisco.im.intune.R

class ProgressDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.transparent_dialog_progress_view, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dialog = dialog
        val window = dialog?.window
        // Runs after the view is created, when the dialog and its window exist; clearing the
        // background leaves only the layout drawn.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
