/*
 * A plain record of a tab's title, URL and icon file path. All three fields are public and mutable
 * and are set together by the constructor.
 */
package com.cisco.jabber.app.browserplugin;

/**
 * A browser plugin tab the user added, as stored (as JSON) between runs.
 */
public class StoredPlugin {
    public String title;
    public String url;
    public String iconFilePath;

    public StoredPlugin(String title, String url, String iconFilePath) {
        this.title = title;
        this.url = url;
        this.iconFilePath = iconFilePath;
    }
}
