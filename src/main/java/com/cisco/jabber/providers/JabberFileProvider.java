package com.cisco.jabber.providers;

import androidx.core.content.FileProvider;

/**
 * Shares the app's files with other apps through content:// URIs (getUriForFile), under the
 * authority that the manifest declares for it.
 */
public class JabberFileProvider extends FileProvider {
}
