/*
 * Renders a group mention such as all or here as a bold, colored span and exposes it through the
 * ContactSpanInfo interface. The color passed to the ForegroundColorSpan constructor is replaced
 * on every draw by updateDrawState, which picks mention_others or mention_self from
 * mentionsOthers. The display name is a localized string loaded once in init, whatever groupType
 * is, and getUri returns label.
 */
package com.cisco.jabber.utils.mention

import android.content.Context
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import app.chat.ui.ContactSpanInfo
import com.cisco.im.intune.R
import com.google.gson.annotations.SerializedName

class GroupMentionSpan(
        private val context: Context,
        val groupType: GroupType,
        private val mentionsOthers: Boolean
) : ForegroundColorSpan(context.getColor(R.color.link_color)), ContactSpanInfo {

    private var label: String? = null
    private val allLabel: String


    enum class GroupType constructor(val value: String) {

        /**
         * SerializedName lets Gson map the JSON strings to these constants.
         */
        @SerializedName("all")
        ALL("all"),

        @SerializedName("here")
        HERE("here");


        companion object {

            /** Returns the constant whose value matches, ignoring case, or null if none does.  */
            @JvmStatic
            fun fromValue(value: String?): GroupType? {
                for (e in GroupType.values()) {
                    // Matching ignores case, so "Here" and "HERE" both give HERE, while null or an
                    // unknown string falls through to null.
                    if (e.value.equals(value, ignoreCase = true)) {
                        return e
                    }
                }
                return null
            }
        }
    }


    init {
        allLabel = context.getString(R.string.teams_chat_filter_all)
    }

    override fun getUri(): String? {
        return label
    }

    override fun getDisplayName(): String {
        return allLabel
    }

    override fun updateDrawState(ds: TextPaint) {
        // This runs each time the text is drawn, so the paint color set here always wins over the
        // constructor's link_color.
        val primaryTextColor = context.getColor(when (mentionsOthers) {
            true -> R.color.mention_others
            else -> R.color.mention_self
        })

        ds.color = primaryTextColor
        ds.isFakeBoldText = true
    }
}
