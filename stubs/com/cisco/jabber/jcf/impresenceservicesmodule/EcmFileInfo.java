// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** A file picked from the cloud drive, to be shared as a link. */
public class EcmFileInfo {
    private final String itemId;
    private final String name;
    private final String webUrl;
    private final SharedContentType type;
    private EcmLinkScope linkScope = EcmLinkScope.Unknown;

    EcmFileInfo(String itemId, String name, String webUrl, SharedContentType type) {
        this.itemId = itemId;
        this.name = name;
        this.webUrl = webUrl;
        this.type = type;
    }

    public String getItemId() {
        return itemId;
    }

    public SharedContentType getType() {
        return type;
    }

    String getName() {
        return name;
    }

    String getWebUrl() {
        return webUrl;
    }

    EcmLinkScope getLinkScope() {
        return linkScope;
    }

    void setLinkScope(EcmLinkScope linkScope) {
        this.linkScope = linkScope;
    }

    @Override
    public String toString() {
        return "EcmFileInfo{itemId=" + itemId + ", name=" + name + ", type=" + type + ", linkScope=" + linkScope + "}";
    }
}
