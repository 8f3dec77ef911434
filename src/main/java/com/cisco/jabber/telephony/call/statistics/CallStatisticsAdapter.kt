/*
 * Shows one media kind's call statistics as a RecyclerView table of transmit and receive values,
 * where mediaIndex selects the entry in MediaType.values(). Row 0 is a header holding the Transmit
 * and Receive labels. Each later position maps through toDataItemType to a DataItemType, and
 * buildRow gets that row's formatted values from CallStatisticsFormatter. The cached tx and rx
 * states decide whether a value is shown or replaced by a dash. updateState refreshes one state
 * and rebinds every row, while updateItemValue sends a Pair payload so the partial-bind overload
 * changes a single cell and its row's accessibility description.
 */
package com.cisco.jabber.telephony.call.statistics

import android.content.Context
import android.text.TextUtils
import android.util.SparseIntArray
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.compat.ViewUtils
import com.cisco.im.intune.R
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationMediaStatisticsState
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate

class CallStatisticsAdapter(
    private val mediaIndex: Int,
    private val context: Context,
    private val telephonyDelegate: TelephonyConversationDelegate
) : RecyclerView.Adapter<CallStatisticsAdapter.CallStatisticsViewHolder>() {

    /**
     * Cached direction states read by isStarted; they are set once in init and changed afterwards
     * only by updateState.
     */
    private var txState: TelephonyConversationMediaStatisticsState
    private var rxState: TelephonyConversationMediaStatisticsState
    /**
     * Row counts keyed by mediaIndex: 10 rows (header plus nine items) for index 0 and 8 for index
     * 1; any other index falls to the default of 0 in getItemCount.
     */
    private val itemCounts = SparseIntArray()

    init {
        itemCounts.put(0, 10)
        itemCounts.put(1, 8)

        // Both states are read once at construction, and a mediaIndex outside the MediaType values
        // range throws here.
        rxState = telephonyDelegate.getMediaStatistics(TelephonyConversationDelegate.MediaType.values()[mediaIndex]).rxState
        txState = telephonyDelegate.getMediaStatistics(TelephonyConversationDelegate.MediaType.values()[mediaIndex]).txState
    }

    class CallStatisticsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tagName: TextView = ViewUtils.requireViewById(itemView, R.id.tag_name) as TextView
        val transmitValue: TextView = ViewUtils.requireViewById(itemView, R.id.transmit_value) as TextView
        val receiveValue: TextView = ViewUtils.requireViewById(itemView, R.id.receive_value) as TextView
    }

    class CallStatisticsRow {
        var dataItemType: TelephonyConversationDelegate.DataItemType? = null
        var transmitValue: String? = null
        var receiveValue: String? = null
    }

    /**
     * Every row starts as dashes, so the header fallback and unmapped positions still show "-" in
     * both cells.
     */
    private fun createEmptyRow(): CallStatisticsRow {
        val row = CallStatisticsRow()
        row.transmitValue = "-"
        row.receiveValue = "-"
        return row
    }

    /**
     * Position 0 and any unmapped position return null. For example, with mediaIndex 1, position 2
     * becomes 4 (Packets) and position 7 becomes 9 (RoundTrip), so the 8 rows cover the header,
     * Protocol and six later items.
     */
    private fun toDataItemType(position: Int): TelephonyConversationDelegate.DataItemType? {
        // Media index 1 has no resolution or frame rate rows, so later rows shift by two.
        val mappedPosition = if (mediaIndex == 1 && position > 1) {
            position + 2
        } else {
            position
        }

        return when (mappedPosition) {
            1 -> TelephonyConversationDelegate.DataItemType.Protocol
            2 -> TelephonyConversationDelegate.DataItemType.Resolution
            3 -> TelephonyConversationDelegate.DataItemType.FrameRate
            4 -> TelephonyConversationDelegate.DataItemType.Packets
            5 -> TelephonyConversationDelegate.DataItemType.TotalPercentPacketLoss
            6 -> TelephonyConversationDelegate.DataItemType.CurrentPercentPacketLoss
            7 -> TelephonyConversationDelegate.DataItemType.Jitter
            8 -> TelephonyConversationDelegate.DataItemType.ChannelRate
            9 -> TelephonyConversationDelegate.DataItemType.RoundTrip
            else -> null
        }
    }

    /**
     * Builds the row each time it is called: the header gets the label strings, and data rows ask
     * the delegate for fresh statistics, where itemValues[0] is the transmit value and
     * itemValues[1] the receive value.
     */
    private fun buildRow(position: Int): CallStatisticsRow {
        val row = createEmptyRow()
        if (position == 0) {
            row.transmitValue = context.getString(R.string.call_statistics_transmit)
            row.receiveValue = context.getString(R.string.call_statistics_receive)
            return row
        }

        row.dataItemType = toDataItemType(position)
        // Rows without a data item keep their dashes, and this check is what makes the !! below
        // safe to reach.
        if (row.dataItemType == null) return row

        val itemValues = CallStatisticsFormatter.getItemValues(
            telephonyDelegate.getMediaStatistics(TelephonyConversationDelegate.MediaType.values()[mediaIndex]),
            row.dataItemType!!
        )

        row.transmitValue = valueOrDash(TelephonyConversationDelegate.DataType.Transmit, itemValues[0])
        row.receiveValue = valueOrDash(TelephonyConversationDelegate.DataType.Receive, itemValues[1])
        return row
    }

    /**
     * viewType is the layout resource id returned by getItemViewType, so it is inflated directly.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallStatisticsViewHolder {
        val view = ViewUtils.inflateLayout(viewType, parent, false)
        return CallStatisticsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemCounts[mediaIndex, 0]
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) R.layout.item_call_statistics_list_title_item else R.layout.item_call_statistics_list_item
    }

    override fun onBindViewHolder(viewHolder: CallStatisticsViewHolder, position: Int) {
        val row = buildRow(position)

        // For the header row dataItemType is null, and that null is what gets passed to
        // getItemTitleRes.
        val titleRes = CallStatisticsFormatter.getItemTitleRes(row.dataItemType)
        viewHolder.tagName.setText(titleRes)
        viewHolder.transmitValue.text = row.transmitValue
        viewHolder.receiveValue.text = row.receiveValue

        // Data rows get a spoken description built from the title and both values, with dashes
        // read as "None". The header is marked as an accessibility heading and its description is
        // cleared so a recycled holder does not keep an old one.
        if (row.dataItemType != null) {
            viewHolder.itemView.setAccessibilityHeading(false)
            viewHolder.itemView.contentDescription = "${viewHolder.tagName.text}, ${context.getString(R.string.call_statistics_transmit)}: ${textOrNone(viewHolder.transmitValue.text)}, ${context.getString(R.string.call_statistics_receive)}: ${textOrNone(viewHolder.receiveValue.text)}"
        } else {
            viewHolder.itemView.setAccessibilityHeading(true)
            viewHolder.itemView.contentDescription = null
        }
    }

    override fun onBindViewHolder(
        holder: CallStatisticsViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // An empty payload list means a full rebind through the two-argument overload.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }

        // Each Pair payload is (DataType, value). Transmit updates the transmit cell and any other
        // type updates the receive cell. Values still pass through valueOrDash, so a direction
        // that is not Started keeps showing "-". The description is then rebuilt from the current
        // cell texts.
        payloads.forEach { payload ->
            if (payload is Pair<*, *>) {
                if (TelephonyConversationDelegate.DataType.Transmit.compareTo(payload.first as TelephonyConversationDelegate.DataType) == 0) {
                    holder.transmitValue.text = valueOrDash(payload.first as TelephonyConversationDelegate.DataType, payload.second as String?)
                } else {
                    holder.receiveValue.text = valueOrDash(payload.first as TelephonyConversationDelegate.DataType, payload.second as String?)
                }
                holder.itemView.contentDescription = "${holder.tagName.text}, ${context.getString(R.string.call_statistics_transmit)}: ${textOrNone(holder.transmitValue.text)}, ${context.getString(R.string.call_statistics_receive)}: ${textOrNone(holder.receiveValue.text)}"
            }
        }
    }

    /**
     * For enums, compareTo returning 0 means the same constant.
     */
    private fun isStarted(type: TelephonyConversationDelegate.DataType): Boolean {
        return if (type.compareTo(TelephonyConversationDelegate.DataType.Transmit) == 0) {
            txState == TelephonyConversationMediaStatisticsState.Started
        } else {
            rxState == TelephonyConversationMediaStatisticsState.Started
        }
    }

    /**
     * Returns "-" when that direction is not Started or when the value is null or empty.
     */
    private fun valueOrDash(type: TelephonyConversationDelegate.DataType, value: String?): String? {
        return if (!isStarted(type) || TextUtils.isEmpty(value)) {
            "-"
        } else {
            value
        }
    }

    /**
     * Maps null or "-" to "None" for the spoken description; any other text is returned unchanged.
     */
    fun textOrNone(sequence: CharSequence?): String {
        return sequence?.takeIf { it != "-" }?.toString() ?: "None"
    }

    /**
     * Finds the target row by rebuilding each row in turn, which queries the delegate, and
     * notifies only the first matching position. If nothing matches, no update is sent. The raw
     * value goes in the payload, and the dash substitution happens at bind time.
     */
    fun updateItemValue(dataType: TelephonyConversationDelegate.DataType, dataItemType: TelephonyConversationDelegate.DataItemType, dataItemValue: String) {
        for (i in 0 until itemCount) {
            val row = buildRow(i)
            if (row.dataItemType == dataItemType) {
                notifyItemChanged(i, Pair(dataType, dataItemValue))
                return
            }
        }
    }

    /**
     * Only one direction's state is refreshed, but the whole list is notified because every cell
     * in that column may switch between a value and a dash.
     */
    fun updateState(dataType: TelephonyConversationDelegate.DataType) {
        if (dataType.compareTo(TelephonyConversationDelegate.DataType.Transmit) == 0) {
            txState = telephonyDelegate.getMediaStatistics(TelephonyConversationDelegate.MediaType.values()[mediaIndex]).txState
        } else {
            rxState = telephonyDelegate.getMediaStatistics(TelephonyConversationDelegate.MediaType.values()[mediaIndex]).rxState
        }
        notifyDataSetChanged()
    }
}
