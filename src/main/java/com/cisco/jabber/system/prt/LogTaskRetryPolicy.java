/*
 * Volley retry policy for report uploads, with a 60-second timeout and no retries.
 */
package com.cisco.jabber.system.prt;

import com.android.volley.DefaultRetryPolicy;

/**
 * Upload of a problem report: one long attempt, since the zip can be large and a retry would send
 * it all again.
 */
public class LogTaskRetryPolicy extends DefaultRetryPolicy {
    private static final int UPLOAD_TIMEOUT_MS = 60000;

    public LogTaskRetryPolicy() {
        // With zero retries, a timeout fails the request at once.
        super(UPLOAD_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }
}
