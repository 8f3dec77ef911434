/*
 * Binds the lobby header row, which shows how many people are waiting and an Admit All button.
 * bind stores the item and calls bindCount. bindCount can also be called alone to refresh the
 * title and button when the count changes. An Admit All tap logs the click, passes the stored item
 * to the click callback and sends a telemetry event.
 */
package app.contacts

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.compat.ViewUtils
import app.ui.RecyclerItemCallback
import com.cisco.im.intune.R
import com.cisco.jabber.utils.Logger
import telemetry.TelemetryReporter

class LobbyHeaderViewHolder(clickListener: RecyclerItemCallback<TitledItem?>, iteView: View) : RecyclerView.ViewHolder(iteView) {
    /**
     * Set only by bind, so it stays null if the button is tapped before the first bind.
     */
    private var item: TitledItem? = null
    private val titleView: TextView
    private val admitAllButton: TextView
    fun bind(data: LobbyCountItem) {
        item = data
        bindCount(data)
    }

    fun bindCount(data: LobbyCountItem) {
        val count: Int = data.count
        val context = itemView.context
        titleView.text = context.getString(R.string.waiting_in_lobby_title, count)
        // Admit All only appears when more than one person is waiting. A count of 1 hides it and a
        // count of 3 shows it.
        if (count > 1) {
            admitAllButton.visibility = View.VISIBLE
        } else {
            admitAllButton.visibility = View.GONE
        }
    }

    private fun onAdmitAllClicked(clickListener: RecyclerItemCallback<TitledItem?>, view: View) {
        // The id is checked even though this handler is attached only to the admit-all button.
        if (view.id == R.id.button_admit_all) {
            Logger.log(Logger.LoggerModule.JABBER, this, "onClick", "Admit All clicked")
            clickListener.onItemAction(null, this, item)
            TelemetryReporter.sendEvent("cms_admit_all_participant")
        }
    }

    init {
        titleView = ViewUtils.requireViewByIdOrThrow(iteView, R.id.lobby_title) as TextView
        admitAllButton = ViewUtils.requireViewByIdOrThrow(iteView, R.id.button_admit_all) as TextView
        // The listener is set once here and reads the current item at tap time, so later rebinds
        // need no new listener.
        admitAllButton.setOnClickListener(View.OnClickListener { view2: View -> onAdmitAllClicked(clickListener, view2) })
    }
}
