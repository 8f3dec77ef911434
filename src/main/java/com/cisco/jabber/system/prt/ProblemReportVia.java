/*
 * Two values only; callers branch on them to pick the delivery route.
 */
package com.cisco.jabber.system.prt;

/**
 * How a problem report leaves the device: uploaded to the report server, or attached to an email.
 */
public enum ProblemReportVia {
    UPLOAD,
    EMAIL
}
