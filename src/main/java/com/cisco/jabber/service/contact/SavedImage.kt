/*
 * Immutable record tying an identity to an image's URI, local path and validity flag.
 */
package com.cisco.jabber.service.contact

data class SavedImage(
        val identity: String,
        val uri: String,
        val path: String,
        val valid: Boolean
) {
    override fun toString(): String {
        return "ImageSaved(identity=$identity, uri=$uri, path=$path, valid=$valid)"
    }
}
