/*
 * Tracks the word before the cursor in an EditText and shows a popup that turns it into a mention.
 * A caller checks the query with findMentionQuery and shouldShowPopup, then passes candidates to
 * updatePopup. updatePopup creates the popup on first use and posts the show to the main looper.
 * When an entry is picked, the popup's callback replaces the query with a short or full name and
 * attaches a mention span. The participant list captured on that first call is the one used for
 * later name resolution. The suppressMention flag is raised around these edits.
 */
package com.cisco.jabber.im.chat

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Spanned
import android.text.TextUtils
import android.text.style.CharacterStyle
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.cisco.im.intune.R
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.im.teams.TeamsMentionPopup
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipantVector
import com.cisco.jabber.utils.mention.GroupMentionSpan
import java.util.Locale
import com.cisco.jabber.utils.mention.MentionSpan
import search.ContactItem
import search.ConversationContact
import com.cisco.jabber.utils.mention.MentionSpan as ContactMentionSpan

class MentionHelper(private val inputBox: EditText, private val context: Context) {

    /**
     * Null until the first updatePopup call, which creates it once and then reuses it.
     */
    private var popupWindow: TeamsMentionPopup? = null
    /**
     * True only while the selection callback edits the text, so shouldShowPopup returns false for
     * changes this class makes itself.
     */
    private var suppressMention = false
    private val allLabel: String = context.getString(R.string.teams_chat_filter_all)
    private val handler = Handler(Looper.getMainLooper())

    /**
     * text runs from start (an index into inputBox) up to the cursor, including any leading "@".
     */
    class MentionQuery(val text: String, val start: Int) {
        // For example "@ann" gives "ann", while "Ann" stays "Ann".
        fun getSearchText(): String = if (text.startsWith("@")) text.substring(1) else text
    }

    private fun createPopup(allParticipants: InstantMessageParticipantVector): TeamsMentionPopup {
        val popup = TeamsMentionPopup(
            context,
            inputBox
        ) { _: RecyclerView, _: RecyclerView.ViewHolder, item: ContactItem ->
            val name: String
            val span: CharacterStyle
            // A ConversationContact becomes a contact mention; any other item is treated as the
            // All entry and becomes a group mention.
            if (item is ConversationContact) {
                name = resolveContactName(item, allParticipants)
                span = ContactMentionSpan(context, item.contactId!!, name)
            } else {
                name = allLabel
                span = GroupMentionSpan(context, GroupMentionSpan.GroupType.ALL, true)
            }

            // Ignores the selection if the cursor no longer ends a query, for example after
            // whitespace or inside a mention span.
            val query = findMentionQuery() ?: return@TeamsMentionPopup
            suppressMention = true
            // For example, query "@ann" at index 6 picked as "Ann Lee" replaces indices 6 to 10,
            // so spanStart is 13.
            inputBox.text.replace(query.start, query.start + query.text.length, name)
            val spanStart = query.start + name.length
            // A space is added when the name ends the text or runs into a non-whitespace
            // character; it sits at spanStart, so the span below does not cover it.
            if (inputBox.text.length == spanStart || (spanStart < inputBox.text.length
                        && !Character.isWhitespace(inputBox.text[spanStart]))
            ) {
                inputBox.text.insert(spanStart, " ")
            }
            inputBox.text.setSpan(span, query.start, spanStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            suppressMention = false

            dismissPopup()
        }
        popupWindow = popup
        return popup
    }

    /**
     * Uses the first name when one is found and no other participant shares it; otherwise uses the
     * full contactName.
     */
    private fun resolveContactName(
        result: ConversationContact,
        allParticipants: InstantMessageParticipantVector,
    ): String {
        val firstName = resolveNameForId(result.contactName, result.contactId)
        return if (firstName.isNotEmpty() && !hasDuplicateFirstName(firstName, result.contactId, allParticipants)) {
            firstName
        } else {
            result.contactName
        }
    }

    private fun resolveNameForId(name: String, id: String): String {
        val contact = ContactUtils.getContactByUri(id)
        return extractFirstName(name, contact)
    }

    /**
     * Participants whose display name neither starts nor ends with firstName (case-insensitive)
     * are skipped. A duplicate needs a different uri and an exact, case-sensitive first-name
     * match.
     */
    private fun hasDuplicateFirstName(
        firstName: String,
        id: String,
        allParticipants: InstantMessageParticipantVector,
    ): Boolean {
        for (i in 0 until allParticipants.size()) {
            val otherName = allParticipants[i.toInt()].displayName
            if (otherName == null || (!otherName.startsWith(firstName, ignoreCase = true) &&
                        !otherName.endsWith(firstName, ignoreCase = true))
            ) {
                continue
            }

            val contact = allParticipants[i.toInt()].contact
            if (id != contact?.uri && firstName == extractFirstName(otherName, contact)) {
                return true
            }
        }
        return false
    }

    /**
     * A contact's firstName wins. Otherwise "Lee, Ann" gives "Ann" (text after the last comma),
     * "Ann Lee" gives "Ann" (text before the first space), and a single word gives "".
     */
    private fun extractFirstName(name: String, contact: Contact?): String {
        var firstName = contact?.firstName ?: ""
        if (firstName.isEmpty()) {
            val lastCommaIndex = name.lastIndexOf(',')
            // The range excludes both a missing comma (-1) and a trailing comma.
            firstName = if (lastCommaIndex in 0 until name.length - 1) {
                name.substring(lastCommaIndex + 1).trim()
            } else {
                val lastSpaceIndex = name.indexOf(' ')
                if (lastSpaceIndex > 0) name.substring(0, lastSpaceIndex).trim() else ""
            }
        }
        return firstName
    }

    /**
     * Runs after a post, so it checks again that the popup is hidden and the view is still
     * attached before showing.
     */
    private fun showPopupDeferred(items: List<ConversationContact>, showAllOption: Boolean, mode: Int) {
        val popup = popupWindow!!
        if (!popup.isShowing() && inputBox.windowToken != null) {
            popup.show(items, showAllOption, mode)
        }
    }

    fun dismissPopup() {
        val popup = popupWindow
        if (popup != null) {
            popup.detachController()
            if (popup.isShowing()) {
                popup.hide()
            }
        }
    }

    fun findMentionQuery(): MentionQuery? {
        val cursorPos = inputBox.selectionStart
        var queryStart = 0
        for (i in cursorPos - 1 downTo 0) {
            if (Character.isWhitespace(inputBox.text[i])) {
                queryStart = Math.min(i + 1, cursorPos)
                break
            }
        }
        val spans = inputBox.text.getSpans(cursorPos, cursorPos, MentionSpan::class.java)
        if (spans.isNotEmpty()) return null
        val query = inputBox.text.subSequence(queryStart, cursorPos).toString()
        return if (!TextUtils.isEmpty(query)) MentionQuery(query, queryStart) else null
    }

    /**
     * A query qualifies if it starts with "@", or has 4 or more characters starting with a letter,
     * or 2 or more starting with an uppercase letter. So "Jo" and "john" qualify, but "jo" does
     * not.
     */
    fun shouldShowPopup(query: MentionQuery?, isGroupChat: Boolean): Boolean =
        !suppressMention && isGroupChat && query != null && (query.text.startsWith("@")
                || (query.text.length >= 4 && Character.isLetter(query.text[0]))
                || (query.text.length >= 2 && Character.isUpperCase(query.text[0])))

    @SuppressLint("ImplicitSamInstance")
    fun updatePopup(
        items: List<ConversationContact>,
        mode: Int,
        allParticipants: InstantMessageParticipantVector
    ) {
        if (popupWindow == null) {
            popupWindow = createPopup(allParticipants)
        }
        // The All entry shows when the search text is a case-insensitive prefix of allLabel; a
        // bare "@" gives an empty search text, which matches.
        val allOptionVisible = findMentionQuery() != null &&
                allLabel.lowercase(Locale.getDefault())
                    .startsWith(findMentionQuery()!!.getSearchText().lowercase(Locale.getDefault()))
        if (items.isEmpty() && !allOptionVisible) {
            dismissPopup()
        } else {
            // Hides a showing popup so that the posted showPopupDeferred, which skips a popup
            // already showing, can show it again with the new items.
            if (popupWindow!!.isShowing()) dismissPopup()
            if (!popupWindow!!.isShowing()) {
                handler.post { showPopupDeferred(items, allOptionVisible, mode) }
            }
        }
    }
}
