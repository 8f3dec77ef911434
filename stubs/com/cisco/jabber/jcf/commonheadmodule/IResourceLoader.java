// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.commonheadmodule;

import com.cisco.jabber.jcf.contactservicemodule.Image;

/**
 * Gives the message viewer texts, templates and images; the client subclasses it.
 */
public class IResourceLoader {
    public IResourceLoader() {
    }

    public String getLocalizedString(LocalizedStringIds id) {
        return "";
    }

    public Image processAvatarImage(Image image, long previousImageRatio, long previousImageWidth) {
        return image;
    }

    public Image compressImage(Image originalImage, ThumbnailSize newImageSize) {
        return originalImage;
    }

    public String representationForAvatarImage() {
        return "";
    }

    public Image getUserAvatar(String requestId) {
        return new Image();
    }

    public String getTemplate(String templateName, String extraParams) {
        return "";
    }
}
