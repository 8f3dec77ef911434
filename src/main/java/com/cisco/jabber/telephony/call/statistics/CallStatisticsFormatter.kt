/*
 * Builds plain-text reports of a call's audio or video media statistics. buildAudioCopyText and
 * buildVideoCopyText fetch one media type's statistics from the conversation delegate and put a
 * title with the display name above a body from buildStatisticsText. That body walks a fixed list
 * of item types, taking a transmit/receive value pair from getItemValues and a title from
 * getItemTitleRes for each. The result lists every transmit line, then one blank line, then every
 * receive line. The object holds no mutable state, and line order follows the two item arrays.
 */
package com.cisco.jabber.telephony.call.statistics

import android.content.Context
import android.text.TextUtils
import com.cisco.im.intune.R
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationMediaStatistics
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationMediaStatisticsState
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate.DataItemType
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate.MediaType
import com.cisco.jabber.utils.JabberUtils

object CallStatisticsFormatter {

    /**
     * Audio items in the order they appear in the report, once in the transmit block and once in
     * the receive block.
     */
    private val audioItemTypes = arrayOf(DataItemType.Protocol,
            DataItemType.Packets,
            DataItemType.TotalPercentPacketLoss,
            DataItemType.CurrentPercentPacketLoss,
            DataItemType.Jitter,
            DataItemType.ChannelRate,
            DataItemType.RoundTrip)

    /**
     * Same as the audio list, with Resolution and FrameRate added right after Protocol.
     */
    private val videoItemTypes = arrayOf(DataItemType.Protocol,
            DataItemType.Resolution,
            DataItemType.FrameRate,
            DataItemType.Packets,
            DataItemType.TotalPercentPacketLoss,
            DataItemType.CurrentPercentPacketLoss,
            DataItemType.Jitter,
            DataItemType.ChannelRate,
            DataItemType.RoundTrip)

    /**
     * Each item gives one line per direction in the form "<direction label>    <item title>:
     * <value>". If a direction's state is not Started, every value in that direction becomes "-",
     * whatever the statistics hold. For example, if receive is stopped, each receive line ends in
     * ": -" while the transmit lines keep their numbers.
     */
    private fun buildStatisticsText(context: Context, statistics: TelephonyConversationMediaStatistics, typeArray: Array<DataItemType>): String {
        val txStatisticsBuilder = StringBuilder()
        val rxStatisticsBuilder = StringBuilder()

        val txMediastate = statistics.getTxState()
        val rxMediastate = statistics.getRxState()

        // A single loop fills both builders, so the transmit and receive blocks list the items in
        // the same order.
        for (i in typeArray) {
            val values = getItemValues(statistics, i)
            if (!isStarted(txMediastate)) {
                values[0] = "-"
            }
            if (!isStarted(rxMediastate)) {
                values[1] = "-"
            }
            txStatisticsBuilder.append(context.getString(R.string.call_statistics_transmit))
            txStatisticsBuilder.append("    ")
            txStatisticsBuilder.append(context.getString(getItemTitleRes(i)))
            txStatisticsBuilder.append(": ")
            txStatisticsBuilder.append(values[0]).append("\n")

            rxStatisticsBuilder.append(context.getString(R.string.call_statistics_receive))
            rxStatisticsBuilder.append("    ")
            rxStatisticsBuilder.append(context.getString(getItemTitleRes(i)))
            rxStatisticsBuilder.append(": ")
            rxStatisticsBuilder.append(values[1]).append("\n")
        }

        // Every line already ends in "\n", so the extra "\n" leaves exactly one empty line between
        // the transmit block and the receive block.
        return txStatisticsBuilder.append("\n").append(rxStatisticsBuilder).toString()
    }

    /**
     * Any state other than Started counts as not started, so the caller shows a dash.
     */
    private fun isStarted(mediastate: TelephonyConversationMediaStatisticsState): Boolean =
            mediastate == TelephonyConversationMediaStatisticsState.Started

    /**
     * Only an empty string is replaced; any non-empty text, even "0", is kept.
     */
    private fun orDash(value: String): String = if (TextUtils.isEmpty(value)) "-" else value

    /**
     * Conferences get a fixed localized label instead of a participant name.
     */
    fun getDisplayName(context: Context, telephonyConvDelegate: TelephonyConversationDelegate): String {
        return if(telephonyConvDelegate.isConference()) {
            context.getString(R.string.call_minimized_call_with_conference)
        } else {
            telephonyConvDelegate.getParticipantDisplayName()
        }
    }

    /**
     * Returns a two-element array: index 0 is transmit, index 1 is receive. Both start empty, so
     * any value left unset ends up as "-" after orDash. buildStatisticsText may then overwrite
     * either entry with "-" based on media state.
     */
    fun getItemValues(callMediaSta: TelephonyConversationMediaStatistics, itemType: DataItemType): Array<String> {
        val values = arrayOf("", "")

        when (itemType) {
            DataItemType.Protocol -> {
                values[0] = callMediaSta.getTxCodecType()
                values[1] = callMediaSta.getRxCodecType()
            }
            DataItemType.Resolution -> {
                val rxFrameWidth = callMediaSta.getRxFrameWidth()
                val rxFrameHeight = callMediaSta.getRxFrameHeight()

                // The "x" and the unit suffixes below make these strings never empty, so orDash
                // never dashes them; a zero size shows as "0x0".
                values[0] = "${callMediaSta.getTxFrameWidth()}x${callMediaSta.getTxFrameHeight()}"
                values[1] = "${rxFrameWidth}x${rxFrameHeight}"
            }
            DataItemType.FrameRate -> {
                values[0] = "${callMediaSta.getTxFramesPerSecond()} fps"
                values[1] = "${callMediaSta.getRxFramesPerSecond()} fps"
            }
            DataItemType.Packets -> {
                values[0] = callMediaSta.getTxPackets().toString()
                values[1] = callMediaSta.getRxPackets().toString()
            }
            DataItemType.TotalPercentPacketLoss -> {
                values[0] = JabberUtils.formatPercent(callMediaSta.getTxCumulativePercentLost())
                values[1] = JabberUtils.formatPercent(callMediaSta.getRxCumulativePercentLost())
            }
            DataItemType.CurrentPercentPacketLoss -> {
                values[0] = JabberUtils.formatPercent(callMediaSta.getTxPercentLost())
                values[1] = JabberUtils.formatPercent(callMediaSta.getRxPercentLost())
            }
            DataItemType.Jitter -> {
                values[0] = "${callMediaSta.getTxJitter()} ms"
                values[1] = "${callMediaSta.getRxJitter()} ms"
            }
            DataItemType.ChannelRate -> {
                // The bitrate is divided by 1024 before the unit is added, so 65536 becomes "64
                // kbps".
                values[0] = "${callMediaSta.getTxBitrate() / 1024} kbps"
                values[1] = "${callMediaSta.getRxBitrate() / 1024} kbps"
            }
            DataItemType.RoundTrip -> {
                values[0] = "${callMediaSta.getTxRoundTrip()} ms"
                // No receive-side round-trip value is read; the receive entry is always "-".
                values[1] = "-"
            }
        }
        // These calls turn an empty codec name, or any other empty value, into "-".
        values[0] = orDash(values[0])
        values[1] = orDash(values[1])
        return values
    }

    /**
     * Both null and any unlisted type map to the empty string resource, so a title lookup always
     * returns a valid resource id.
     */
    fun getItemTitleRes(type: DataItemType?): Int {
        return when (type) {
            DataItemType.Protocol -> R.string.call_statistics_item_procotol
            DataItemType.Resolution -> R.string.call_statistics_item_resolution
            DataItemType.FrameRate -> R.string.call_statistics_item_framerate
            DataItemType.Packets -> R.string.call_statistics_item_packets
            DataItemType.TotalPercentPacketLoss -> R.string.call_statistics_item_total_packet_loss
            DataItemType.CurrentPercentPacketLoss -> R.string.call_statistics_item_current_packet_loss
            DataItemType.Jitter -> R.string.call_statistics_item_jitter
            DataItemType.ChannelRate -> R.string.call_statistics_item_channel_rate
            DataItemType.RoundTrip -> R.string.call_statistics_item_roundtrip
            else -> R.string.empty_string
        }
    }

    fun buildAudioCopyText(context: Context, telephonyConvDelegate: TelephonyConversationDelegate): String {
        val statistics = telephonyConvDelegate.getMediaStatistics(MediaType.Audio)
        val displayName = getDisplayName(context, telephonyConvDelegate)
        // The localized title is used as a format pattern, with the display name as its single
        // argument.
        var statisticsText = String.format(context.getString(R.string.call_statistics_copy_audio_title), displayName)
        statisticsText += "\n" + buildStatisticsText(context, statistics, audioItemTypes)
        return statisticsText
    }

    /**
     * Works the same way as buildAudioCopyText, but reads Video statistics and uses the longer
     * video item list and the video title.
     */
    fun buildVideoCopyText(context: Context, telephonyConvDelegate: TelephonyConversationDelegate): String {
        val statistics = telephonyConvDelegate.getMediaStatistics(MediaType.Video)
        val displayName = getDisplayName(context, telephonyConvDelegate)
        var statisticsText = String.format(context.getString(R.string.call_statistics_copy_video_title), displayName)
        statisticsText += "\n" + buildStatisticsText(context, statistics, videoItemTypes)
        return statisticsText
    }
}
