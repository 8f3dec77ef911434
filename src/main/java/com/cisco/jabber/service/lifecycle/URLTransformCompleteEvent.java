/*
 * Holds one edge transform result as three values fixed at construction, and a receiver tells
 * whether the result is for its own request by comparing getOriginalUrl with the URL it submitted.
 */
package com.cisco.jabber.service.lifecycle;

/**
 * Posted when a URL has been transformed for access through the edge; carries the original URL
 * and the kind of request so receivers can match it to their own.
 */
public final class URLTransformCompleteEvent {
    /** What the transformed URL is for. */
    public enum TransformType {
        CUSTOM_TAB
    }

    private final String originalUrl;
    private final String transformedUrl;
    private final TransformType transformType;

    /**
     * No argument is checked, so a null URL or type is stored as given and is handed back
     * unchanged by the getters.
     */
    public URLTransformCompleteEvent(String originalUrl, String transformedUrl, TransformType transformType) {
        this.originalUrl = originalUrl;
        this.transformedUrl = transformedUrl;
        this.transformType = transformType;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public String getTransformedUrl() {
        return transformedUrl;
    }

    public TransformType getTransformType() {
        return transformType;
    }
}
