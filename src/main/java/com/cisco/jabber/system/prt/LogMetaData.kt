/*
 * Carries the details of one problem report and turns them into an email subject line and a block
 * of metadata text. The category decides the subject's shape, and a category whose text matches a
 * crash type adds crash tags. equals and hashCode compare the five constructor values but ignore
 * attachments, so two reports that differ only in their attached Uris count as equal.
 */
package com.cisco.jabber.system.prt

import android.net.Uri
import android.os.Build
import com.cisco.im.intune.R
import com.cisco.jabber.crashhandler.CrashHandler
import com.cisco.jabber.droid.JabberApplication
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogMetaData(val user: String, val category: String, val allConfigContent: String,
                  val userComments: String, private val isEnablePrtEncryption: Boolean) {
    /**
     * Set after construction and left out of equals, hashCode and toString.
     */
    var attachments: List<Uri>? = null

    fun buildSubject(): String {
        // A fixed US locale keeps digits and separators the same on every device, and the quoted
        // colons are literal text.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH':'mm':'ss", Locale.US)
        val currentDate = sdf.format(Date())
        // Example: with model Pixel and category Audio the prefix is [Pixel][Audio]; if Audio
        // matched a crash type it would be [Pixel][Crash][Audio Crash]. The localized subject
        // text, a fixed version string and the timestamp follow.
        return StringBuilder("[${Build.MODEL}]").apply{
            if (isCrash()) {
                append("[").append("Crash]").append("[").append(category).append(" Crash]")
            } else {
                append("[").append(category).append("]")
            }
        }.append(JabberApplication.get().getString(R.string.problem_report_email_subject)).
                append(" ").append("15.0.1.309409").append(": ").append(currentDate).toString()
    }

    fun isCrash(): Boolean {
        // True when the category text equals the name of a crash type, as decided by
        // CrashType.matchesName.
        return CrashHandler.CrashType.matchesName(category)
    }

    fun isPrtEncryptionEnabled(): Boolean {
        return isEnablePrtEncryption
    }

    /**
     * The text stored with the logs of a report: who sent it, the category, the device, the
     * user's comments and the product information.
     */
    fun buildMetaData(): String {
        // Each field goes on its own labelled line ending in a newline, and the Product line
        // carries allConfigContent.
        return StringBuilder()
                .append("User: ").append(user).append('\n')
                .append("Category: ").append(category).append('\n')
                .append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (Android ").append(Build.VERSION.RELEASE).append(")\n")
                .append("Comments: ").append(userComments).append('\n')
                .append("Product: ").append(allConfigContent).append('\n')
                .toString()
    }

    override fun toString(): String {
        return "LogMetaData(user=$user, category=$category, allConfigContent=$allConfigContent," +
            " userComments=$userComments, isEnablePrtEncryption=$isEnablePrtEncryption)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if(other !is LogMetaData){
            return false
        }
        if(user != other.user){
            return false
        }
        if(category != other.category){
            return false
        }
        if(allConfigContent != other.allConfigContent){
            return false
        }
        if(userComments != other.userComments) {
            return false
        }
        return isEnablePrtEncryption == other.isEnablePrtEncryption
    }

    override fun hashCode(): Int {
        // Combines the same fields that equals compares, multiplying by 31 at each step and
        // counting the flag as 1 or 0, so equal objects get equal hashes.
        var result = user.hashCode()
        result = 31 * result + category.hashCode()
        result = 31 * result + allConfigContent.hashCode()
        result = 31 * result + userComments.hashCode()
        result = 31 * result + (if (isEnablePrtEncryption) 1 else 0)
        return result
    }
}
