/*
 * Keeps the list of browser tabs, made of tabs an administrator defines in the
 * jabber-plugin-config XML plus tabs the user adds, which are persisted as JSON in a settings
 * value. Signing in, or being constructed while signed in, registers for events and watches the
 * config. Each config change clears both lists and runs ConfigLoadTask, which parses the XML and
 * the saved JSON off the main thread and rebuilds the list on the main thread, capped at
 * TAB_LIMIT_COUNT. User edits change tabs and storedPlugins together, then post a refresh event
 * and save. Icons are fetched by IconDownloadTask into a cache directory, and internal tabs first
 * need an edge URL transform.
 */
package com.cisco.jabber.app.menu;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Xml;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.browserplugin.BrowserPluginRefreshEvent;
import com.cisco.jabber.app.browserplugin.ContactOpenEvent;
import com.cisco.jabber.app.browserplugin.HitCountChangedEvent;
import com.cisco.jabber.app.browserplugin.StoredPlugin;
import com.cisco.jabber.app.cert.CertValidation;
import com.cisco.jabber.app.upgrade.IpChangedEvent;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.ConfigChangedEvent;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.service.lifecycle.SystemServiceFacade;
import com.cisco.jabber.service.lifecycle.URLTransformCompleteEvent;
import com.cisco.jabber.utils.FileUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.NetworkUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.presence2.ContactPresenceListener;
import app.presence2.PresenceWatchList;
import app.tabs.BrowserTabItem;
import app.tabs.TabItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import telemetry.TelemetryEvent;
import telemetry.TelemetryReporter;

/**
 * Implements the lifecycle listener so sign-in and sign-out start and stop config watching, and
 * the presence listener so watched contacts become open events.
 */
public class BrowserPluginManager implements LifeCycleManager.PrimaryServiceListener, ContactPresenceListener {
    /**
     * Cap on the combined count of admin and user tabs. Admin tabs from the XML are never trimmed
     * to it, so twelve admin tabs all show and leave no room for user tabs.
     */
    private static final int TAB_LIMIT_COUNT = 10;

    /**
     * Last positive count given to setHitCount; only resetHitCounts sets it back to zero.
     */
    private int hitCount;

    /**
     * Tabs shown to the UI: after a reload, admin tabs in XML order followed by user tabs, and
     * addTab appends to it. reloadTabs empties the current list in place, and ConfigLoadTask then
     * swaps in a new list object.
     */
    private List<TabItem> tabs = new ArrayList<>();

    /**
     * User-added tabs in the form saved as JSON; each entry is matched to its tab by title and
     * URL, not by id.
     */
    private List<StoredPlugin> storedPlugins = new ArrayList<>();

    /**
     * Tab whose badge setHitCount updates; while it is null, setHitCount does nothing.
     */
    private BrowserTabItem hitTab = null;

    /**
     * Built lazily by getIconCacheDir and shared by all instances, because icon paths are computed
     * in static methods.
     */
    private static File favIconDir;

    /**
     * Tab ids grow by one per allocation and are never reused. A reload gives every tab a fresh
     * id, so ids don't identify a tab across reloads.
     */
    private int nextId = 96;

    /**
     * Holds contacts passed to forwardContact and calls onContactPresenceChanged for them.
     */
    private final PresenceWatchList pluginHelper;

    /**
     * Repeats the onPrimaryServiceSignedIn steps when already signed in at construction, so config
     * watching doesn't wait for the next sign-in. The isRegistered check matters because EventBus
     * throws if the same subscriber registers twice.
     */
    public BrowserPluginManager() {
        pluginHelper = new PresenceWatchList("BrowserPluginManager", this);
        JcfServiceManager.getInstance().getLifeCycleManager().addPrimaryServiceListener(this);
        if (JcfServiceManager.getInstance().getLifeCycleManager().isSignedIn()) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            watchPluginConfig();
        }
    }

    /**
     * Despite the name, returns the settings value that saveStoredPlugins writes, the JSON of user
     * tabs, which ConfigLoadTask parses as stored plugins.
     */
    private String getFallbackUrl() {
        return JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getBrowserPluginCustomTabs();
    }

    @WorkerThread
    private List<StoredPlugin> parseStoredPlugins(String locallyStoredPlugins) {
        if(!TextUtils.isEmpty(locallyStoredPlugins)) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<StoredPlugin>>(){}.getType();
            return gson.fromJson(locallyStoredPlugins, type);
        }
        return new ArrayList<>();
    }

    /**
     * Only builds the File object; the directory itself is created by getIconFilePath.
     */
    private static File getIconCacheDir() {
        if (favIconDir == null) {
            favIconDir = new File(JabberApplication.getApplication().getCacheDir(), "fav-icons");
        }
        return favIconDir;
    }

    /**
     * Returns an empty string when there is no lifecycle manager or no credentials, so ${UserID}
     * is then replaced by nothing.
     */
    private String getUsername2() {
        LifeCycleManager lifeCycleManager = JcfServiceManager.getInstance().getLifeCycleManager();
        if (lifeCycleManager != null) {
            Credentials credentials = lifeCycleManager.getCredentials();
            if (credentials != null) {
                return credentials.getUsername();
            }
        }
        return "";
    }
    
    /**
     * Skips the work when the cached icon file still exists or the tab has no icon URL. Internal
     * tabs need the icon URL transformed for the edge first. The result arrives as
     * URLTransformCompleteEvent, whose handler stores the transformed URL and starts the download.
     */
    private void downloadTabIcon(BrowserTabItem tab) {
        if(!TextUtils.isEmpty(tab.getIconFilePath())){
            // check if we still have the file in the cached directory
            File file = new File(tab.getIconFilePath());
            if(file.exists()){
                return;
            }
        }
        if (TextUtils.isEmpty(tab.getIcon()) ) {
            return;
        }

        if (tab.isInternal()) {
            if(TextUtils.isEmpty(tab.getTransformedIconUrl())) {
                // url transform
                JcfServiceManager.getInstance().getSystemServiceFacade().transformUrlForEdge(tab.getIcon(), URLTransformCompleteEvent.TransformType.CUSTOM_TAB);
            }
            else {
                // the transformed url is already known, so download the icon directly
                new IconDownloadTask(tab).execute();
            }
        } else {
            // start up icon download
            new IconDownloadTask(tab).execute();
        }
    }

    /**
     * Watching the key makes ConfigChangedEvent fire on later changes; the immediate reloadTabs
     * covers the value already present.
     */
    private void watchPluginConfig(){
        JcfServiceManager.getInstance().getConfigManager().watchConfig("jabber-plugin-config");
        reloadTabs();
    }

    /**
     * Posting and saving go together so the UI and the persisted JSON both reflect the edit; every
     * user edit path ends here.
     */
    private void notifyTabsChanged() {
        EventBus.getDefault().post(new BrowserPluginRefreshEvent());
        saveStoredPlugins();
    }

    @NonNull
    @WorkerThread
    private List<TabItem> parseTabsXml(String configKey) {
        XmlPullParser parser;
        StringReader reader = null;
        List<TabItem> result = new ArrayList<>();
        try {
            reader = new StringReader(configKey);
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);

            boolean tagFound = false;
            // nextTag skips the XML declaration and whitespace, and the loop walks tags until one
            // of the two root names appears. If neither appears, nextTag throws at the end of
            // input and the catch returns an empty list.
            while(!tagFound) {
                parser.nextTag();
                if (parser.getName().equals("browser-plugin")
                        || parser.getName().equals("browser-plugin-v2")) {
                    tagFound = true;
                    // At this point the ternary always yields the name just matched; the null case
                    // only guards readPluginPages.
                    String rootXmlTag = "browser-plugin".equals(parser.getName())
                            ? "browser-plugin" : ("browser-plugin-v2".equals(parser.getName())
                            ? "browser-plugin-v2" : null);
                    result = readPluginPages(parser, rootXmlTag);
                }
            }
        } catch (XmlPullParserException e) {
            Logger.error(Logger.LoggerModule.JABBER, BrowserPluginManager.class, "XmlPullParserException", "%s \n %s", e.getMessage(), e.getStackTrace());
        } catch (IOException e) {
            Logger.error(Logger.LoggerModule.JABBER, BrowserPluginManager.class, "IOException", "%s \n %s", e.getMessage(), e.getStackTrace());
        }
        finally {
            if (reader != null) {
                reader.close();
            }
        }
        return result;
    }

    /**
     * Reads the children of the root until its end tag. Only page elements become tabs; anything
     * else is skipped with its whole subtree. For the original root, the page's internal attribute
     * is set after readTab, so it overrides an internal child element; the v2 root uses only the
     * child element.
     */
    private List<TabItem> readPluginPages(@NonNull XmlPullParser parser, String rootXmlTag) throws XmlPullParserException, IOException {
        Logger.info(Logger.LoggerModule.JABBER, this, "readBrowserPluginPages", "parsing plugin with tag: " + rootXmlTag);
        List<TabItem> result = new ArrayList<>();
        if (rootXmlTag == null) {
            return result;
        }

        // require throws XmlPullParserException unless the parser is on the root start tag, and
        // parseTabsXml's catch turns that into an empty list.
        parser.require(XmlPullParser.START_TAG, null, rootXmlTag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if ("page".equals(tag)) {
                BrowserTabItem tab;
                if ("browser-plugin".equals(rootXmlTag)) {
                    String internal = parser.getAttributeValue(null, "internal");
                    tab = readTab(parser);
                    tab.setInternal(internal);
                    result.add(tab);
                } else if ("browser-plugin-v2".equals(rootXmlTag)) {
                    result.add(readTab(parser));
                }
            } else {
                skipTag(parser);
            }
        }
        return result;
    }

    /**
     * Collects the child elements of one page in any order; refresh, preload and unknown children
     * are skipped with their subtree. A missing tooltip or url element leaves that value null, and
     * the empty-tooltip fallback applies only when the element exists. Each page read here also
     * sends an add telemetry event marked as admin.
     */
    private BrowserTabItem readTab(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "page");
        String tooltip = null;
        String icon = null;
        String url = null;
        String internal = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = parser.getName();
            switch (tagName) {
                case "tooltip":
                    tooltip = readTagText(parser, "tooltip");
                    // fall back to the default title when the admin tooltip is empty
                    if (TextUtils.isEmpty(tooltip)) {
                        tooltip = JabberApplication.getApplication().getString(R.string.custom_tab);
                    }
                    break;
                case "icon":
                    icon = readTagText(parser, "icon");
                    break;
                case "url":
                    url = readTagText(parser, "url");
                    url = url.replaceAll(Pattern.quote("${UserID}"), getUsername2());
                    break;
                case "internal":
                    internal = readTagText(parser, "internal");
                    break;
                case "refresh":
                case "preload":
                default:
                    skipTag(parser);
                    break;
            }
        }

        logAnalyticsEvent("custom_tab_add", true);
        // The final argument is true here and false for the user tabs built in addTab and
        // ConfigLoadTask.
        BrowserTabItem browserTabItem = new BrowserTabItem(allocateTabId(),
                                                    tooltip,
                                                    icon,
                                                    url,
                                                    true);
        browserTabItem.setInternal(internal);
        Logger.info(Logger.LoggerModule.JABBER, this, "readTabs", "create new tab item: " + " " + browserTabItem);
        return browserTabItem;
    }

    /**
     * Leaves the parser on the element's end tag, which the loops in readTab rely on so that their
     * next() moves past the element.
     */
    private String readTagText(@NonNull XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, name);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, name);
        return result;
    }

    /**
     * For an element with text, returns the text and advances to the end tag. For an empty element
     * such as <icon/>, next() already lands on the end tag and an empty string comes back, so
     * readTagText's end check still passes.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Clears both lists before the async load, so the tab list stays empty until ConfigLoadTask
     * finishes. When both the XML and the saved JSON are empty, no task runs and no refresh event
     * is posted.
     */
    private void reloadTabs(){
        clearTabs();

        String configKey = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getJabberPluginConfig();
        String fallbackUrl = getFallbackUrl();
        if (!TextUtils.isEmpty(configKey) || !TextUtils.isEmpty(fallbackUrl)) {
            new ConfigLoadTask(configKey, fallbackUrl).execute();
        }
    }

    /**
     * Null and admin-configured tabs are ignored. Matching is by tooltip and URL, and only the
     * first match in each list is removed. The passed tab's icon file is deleted when a stored
     * match is found. Nothing is saved here, so the public callers follow with notifyTabsChanged.
     */
    private void removeTab(BrowserTabItem tab) {
        if(tab == null  || tab.isAdminConfigured()) {
            return;
        }

        if(storedPlugins != null) {
            List<StoredPlugin> plugins = storedPlugins;
            for (Iterator<StoredPlugin> iterator = plugins.iterator(); iterator.hasNext();) {
                StoredPlugin plugin = iterator.next();
                if (plugin.title.equals(tab.getTooltip()) && plugin.url.equals(tab.getUrl())) {
                    iterator.remove();
                    deleteTabIcon(tab);
                    break;
                }
            }
        }

        if(tabs != null) {
            List<TabItem> list = tabs;
            for (Iterator<TabItem> iterator = list.iterator(); iterator.hasNext();) {
                TabItem item = iterator.next();
                if(item instanceof BrowserTabItem) {
                    BrowserTabItem browserTab = (BrowserTabItem)item;
                    if (browserTab.getTooltip().equals(tab.getTooltip())
                            && browserTab.getUrl().equals(tab.getUrl())) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Serializes the whole storedPlugins list into the setting that reloadTabs later reads back,
     * so user tabs come back after each reload.
     */
    @MainThread
    private void saveStoredPlugins() {
        Gson gson = new Gson();
        String locallyStoredPlugins = gson.toJson(storedPlugins);
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setBrowserPluginCustomTabs(locallyStoredPlugins);
    }

    /**
     * With no thread mode this runs on the posting thread; only changes to the plugin config key
     * trigger a reload.
     */
    @Subscribe
    public void onEvent(ConfigChangedEvent configChangedEvent) {
        if (configChangedEvent.hasKey("jabber-plugin-config")) {
            Logger.info(Logger.LoggerModule.JABBER, this, "addBrowserPluginConfigWatch", "config value: %s", configChangedEvent.getValue());
            reloadTabs();
        }
    }

    /**
     * The is_admin property lets one event name cover both admin and user tabs.
     */
    private void logAnalyticsEvent(String tabType, boolean isAdminTab) {
        TelemetryEvent telemetryEvent = new TelemetryEvent(tabType);
        telemetryEvent.addProperty("is_admin", isAdminTab);
        TelemetryReporter.sendTelemetryEvent(telemetryEvent);
    }

    /**
     * Skips the current element and its subtree by counting depth. For <a><b/></a> starting on a:
     * count is 1, the b start makes 2, the b end makes 1 and the a end makes 0. That leaves the
     * parser on a's end tag, as the callers' loops expect. Throws if not called on a start tag.
     */
    private void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        int count = 1;
        while (count != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    count++;
                    break;

                case XmlPullParser.END_TAG:
                    count--;
                    break;

                default:
                    continue;
            }
        }
    }

    /**
     * Shows the limit toast as a side effect, so callers that return on true need no message of
     * their own.
     */
    private boolean rejectIfTabLimitReached() {
        if (isTabLimitReached()) {
            JabberUtils.showToast(R.string.browser_plugin_custom_tab_exceed_desc);
            return true;
        }

        return false;
    }

    @SuppressLint("StaticFieldLeak")
    private class ConfigLoadTask extends AsyncTask<Void, Void, Void> {
        private List<TabItem> tabs = new ArrayList<>();
        private List<StoredPlugin> plugins = new ArrayList<>();
        /**
         * Holds the plugin XML text, not a URL; fallbackUrl holds the saved user-tab JSON.
         */
        private final String url;
        private final String fallbackUrl;

        ConfigLoadTask(String configKey, String fallbackUrl) {
            // Every ampersand in the config text becomes &amp; before parsing, because XML text
            // doesn't allow a bare ampersand such as one in a query string.
            if (!TextUtils.isEmpty(configKey)) {
                this.url = configKey.replace("&", "&amp;");
            } else {
                this.url = configKey;
            }
            this.fallbackUrl = fallbackUrl;
        }


        @Override
        protected Void doInBackground(Void... params) {
            tabs = parseTabsXml(url);
            plugins = parseStoredPlugins(fallbackUrl);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // From here on, the manager's list and this task's list are the same object, so the
            // adds below change the visible tabs.
            BrowserPluginManager.this.tabs = tabs;
            for(TabItem item : BrowserPluginManager.this.tabs){
                if(item instanceof BrowserTabItem){
                    BrowserTabItem tab = (BrowserTabItem)item;
                    // Only admin tabs get icons downloaded here. User tabs are built with their
                    // stored iconFilePath in the icon argument.
                    if(tab.isAdminConfigured()){
                        downloadTabIcon(tab);
                    }
                }
            }

            // Worked case: 7 admin tabs and 5 saved user tabs add 3 user tabs, for 10 in all.
            if (tabs.size() < TAB_LIMIT_COUNT) {

                // Gson returns null for a JSON null, and then the existing storedPlugins list is
                // kept.
                if (plugins != null) {
                    storedPlugins = plugins;
                }
                for (StoredPlugin plugin : storedPlugins) {
                    if (tabs.size() < TAB_LIMIT_COUNT) {
                        tabs.add(new BrowserTabItem(allocateTabId(), plugin.title, plugin.iconFilePath, plugin.url, false));
                    } else {
                        break;
                    }
                }
            }
            EventBus.getDefault().post(new BrowserPluginRefreshEvent());
        }
    }

    /**
     * Post-increment returns the current value, then advances it.
     */
    private int allocateTabId() {
        return nextId++;
    }

    /**
     * Returns null when the service manager isn't available, so callers must check.
     */
    public static BrowserPluginManager getInstance() {
        JcfServiceManager u = JcfServiceManager.getInstance();
        return u != null ? u.getBrowserPluginManager() : null;
    }

    public int getHitCount() {
        return hitCount;
    }

    public BrowserTabItem getHitTab() {
        return hitTab;
    }

    /**
     * True when at least one user-added tab exists.
     */
    public boolean hasUnpinnedTab() {
        for (TabItem item: tabs) {
            if (item instanceof BrowserTabItem && !((BrowserTabItem) item).isAdminConfigured()) {
                return true;
            }
        }
        return false;
    }

    public boolean isCustomTabEnabled() {
        return JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isCustomTabsAllowed();
    }

    boolean isIconSizeValid(int size){
        return size >= 96;
    }

    /**
     * Compares the key with tab tooltips, so titles act as the duplicate check in canAddTab;
     * TextUtils.equals treats two nulls as equal.
     */
    public boolean hasTabWithKey(String key) {
        for (TabItem item: tabs) {
             if (item instanceof BrowserTabItem
                    && TextUtils.equals(((BrowserTabItem) item).getTooltip(),key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts all tabs, admin ones included.
     */
    public boolean isTabLimitReached() {
        return tabs.size() >= TAB_LIMIT_COUNT;
    }

    /**
     * Objects in the collection that aren't browser tabs are ignored. A null collection still
     * posts a refresh and saves.
     */
    public void removeTabs(Collection<Object> selectedTabItems) {
        if (selectedTabItems == null) {
            notifyTabsChanged();
            return;
        }

        for (Object item : selectedTabItems) {
            if (item instanceof BrowserTabItem) {
                removeTab((BrowserTabItem) item);
            }
        }
        notifyTabsChanged();
    }

    /**
     * Same as removeTabs for a single tab.
     */
    public void removeTabAndSave(BrowserTabItem item) {
        removeTab(item);
        notifyTabsChanged();
    }

    /**
     * Sends a hit telemetry event flagged with whether the tab is admin configured.
     */
    void setHitTab(BrowserTabItem anchor) {
        logAnalyticsEvent("custom_tab_hit", anchor.isAdminConfigured());
        hitTab = anchor;
    }

    /**
     * Renames the first tab and the first stored plugin matching the old title and URL, then
     * refreshes and saves. Returns true whenever both old values are non-empty, even if nothing
     * matched. Admin tabs have no stored entry, so an edit to one lasts only until the next reload
     * rebuilds the list from the XML.
     */
    public boolean updateTab(String oldTitle, String oldUrl, String newTitle, String newUrl) {
        if (TextUtils.isEmpty(oldTitle) || TextUtils.isEmpty(oldUrl)) {
            return false;
        }

        for (TabItem item: tabs) {
            if (!(item instanceof BrowserTabItem)) {
                continue;
            }
            BrowserTabItem tab = (BrowserTabItem) item;
            if (TextUtils.equals(oldTitle, tab.getTooltip()) &&
                    TextUtils.equals(oldUrl, tab.getUrl())) {
                tab.setTooltip(newTitle);
                tab.setUrl(newUrl);
                break;
            }
        }

        for (StoredPlugin plugin : storedPlugins) {
            if (TextUtils.equals(plugin.title, oldTitle) &&
                    TextUtils.equals(plugin.url, oldUrl)) {
                plugin.title = newTitle;
                plugin.url = newUrl;
                break;
            }
        }

        notifyTabsChanged();
        return true;
    }

    /**
     * Zero or negative counts are ignored, as are calls made before a hit tab is set, so clearing
     * badges goes through resetHitCounts.
     */
    public void setHitCount(int hitCount) {
        if (hitTab == null || hitCount <= 0) {
            return;
        }
        this.hitCount = hitCount;
        hitTab.setBadgeCount(hitCount);
        EventBus.getDefault().post(new HitCountChangedEvent(hitCount));
    }

    /**
     * Deletes every cached icon. Tabs keep their icon paths, and downloadTabIcon refetches when it
     * finds the file missing.
     */
    public static void clearIconCache() {
        File dir = getIconCacheDir();
        if (dir.isDirectory()) {
            FileUtils.deleteRecursively(dir);
        }
    }
    
    /**
     * The path is cleared on the tab before the file goes, so the tab never points at a deleted
     * file.
     */
    private void deleteTabIcon(BrowserTabItem tab) {
        if(!TextUtils.isEmpty(tab.getIconFilePath())) {
            File iconFile = new File(tab.getIconFilePath());
            tab.setIconFilePath(null);
            if (iconFile.exists()) {
                iconFile.delete();
            }
        }
    }
    
    /**
     * Static, so it holds no reference to the manager; it writes the icon path straight onto the
     * tab it was given. Internal tabs download from the transformed edge URL and others from the
     * raw icon URL.
     */
    private static class IconDownloadTask extends AsyncTask<String, String, Boolean> {
        private BrowserTabItem tab;
        private String url;

        IconDownloadTask(BrowserTabItem tab) {
            this.tab = tab;
            if(tab.isInternal()){
                url = tab.getTransformedIconUrl();
            }
            else {
                url = tab.getIcon();
            }
        }

        @Override
        protected Boolean doInBackground(String... param) {
            try {
                URL url = new URL(this.url);
                boolean isHTTPS = (url.getProtocol().toLowerCase(Locale.getDefault()).equals("https"));
                HttpURLConnection conn = null;
                if (isHTTPS) {

                    try {

                        // Server chains are checked with CertValidation and the certificates trusted by the application
                        TrustManager[] trustAllCerts = new TrustManager[] {
                                new X509TrustManager() {
                                    @Override
                                    public void checkClientTrusted(
                                            java.security.cert.X509Certificate[] certs, String authType) {
                                        // client certificates are not checked
                                        Logger.info(Logger.LoggerModule.LIFECYCLE, BrowserPluginManager.class,
                                                "BrowserPluginManager", "Ignore Client check");
                                    }

                                    @Override
                                    public void checkServerTrusted(
                                            java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {

                                        // when verification reports a result, the certificate must be trusted by the application
                                        if (CertValidation.verifyCertificates(chain, authType) != null) {
                                            String alias = url.getHost() + "_" + CertValidation.hashName(chain[0]);
                                            if (!CertValidation.isTrustedByApplication(chain[0], alias)) {
                                                throw new CertificateException();
                                            }
                                        }
                                    }

                                    @Override
                                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                                        // get the default trust manager
                                        X509TrustManager defaultManager = CertValidation.createDefaultTrustManager();
                                        return defaultManager != null ? defaultManager.getAcceptedIssuers()
                                                : new java.security.cert.X509Certificate[0];
                                    }
                                }
                        };

                        SSLContext sc = SSLContext.getInstance("TLS");
                        sc.init(null, trustAllCerts, new SecureRandom());
                        conn = (HttpsURLConnection) url.openConnection();
                        ((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
                        // For internal tabs, the edge session is carried by the first edge cookie
                        // and, when SSO is on, by a bearer token read with the same credentials
                        // identifier as the lookup.
                        if(tab.isInternal()) {
                            SystemServiceFacade facade = JcfServiceManager.getInstance().getSystemServiceFacade();
                            StringVector cookies = facade.getEdgeCookies();
                            if((cookies!=null) && (cookies.size() > 0)){
                                conn.setRequestProperty("Cookie", cookies.get(0));
                            }
                            Credentials credentials = facade.getCredentials(1001L);
                            if(credentials!=null){
                                if(credentials.getIsSSOEnabled()){
                                    byte[] oauthToken = SFHelper.getSecureOAuthTokenFromCredentials(1001);
                                    if (oauthToken != null) {
                                        conn.setRequestProperty("Authorization", "Bearer " + new String(oauthToken));
                                    }
                                }
                            }
                        }
                        ((HttpsURLConnection) conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                    } catch (NoSuchAlgorithmException | KeyManagementException e) {
                        Logger.error(Logger.LoggerModule.LIFECYCLE, BrowserPluginManager.class,
                                "DownloadIcon", "url = " + this.url + ", exception:" + e);
                    }
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }

                Logger.info(Logger.LoggerModule.LIFECYCLE, BrowserPluginManager.class,
                        "DownloadIcon", "begin request");
                if (conn != null) {
                    conn.setRequestMethod("GET");
                    // The connect timeout is in milliseconds, so this is 30 seconds.
                    conn.setConnectTimeout(30 * 1000);
                    conn.setDoInput(true);
                    conn.connect();

                    int responseCode = conn.getResponseCode();
                    Logger.info(Logger.LoggerModule.LIFECYCLE, BrowserPluginManager.class,
                            "DownloadIcon", "http response code = " + responseCode + ",url = " + this.url);
                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        InputStream inputStream = conn.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        // The file name comes from the tab's page URL, not the icon URL, so tabs
                        // with the same page URL share one icon file.
                        String iconFilePath = getIconFilePath(tab.getUrl());
                        // Stored as WEBP at quality 70 in the cache directory.
                        if (FileUtils.saveBitmap(bitmap, iconFilePath, Bitmap.CompressFormat.WEBP, 70)) {
                            tab.setIconFilePath(iconFilePath);
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(Logger.LoggerModule.LIFECYCLE, BrowserPluginManager.class,
                        "DownloadIcon", "url = " + this.url + ", exception:" + e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * The argument is hashed with String.hashCode, so "abc" gives 96354.webp, and a negative hash
     * keeps its minus sign. Returns null when the cache directory can't be created.
     */
    public static String getIconFilePath(String host) {
        File cacheDir = getIconCacheDir();
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            return null;
        }
        String filename = host.hashCode() + ".webp";
        return new File(cacheDir, filename).getAbsolutePath();

    }

    /*
    * check if this user need to get update icons from server
    */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEvent(IpChangedEvent event) {
        // only when the network is available
        if (NetworkUtils.isNetworkConnectionAvailable()) {
            // Tabs whose cached file still exists are skipped inside downloadTabIcon, so this
            // mainly refetches missing icons.
            for (TabItem tab : tabs) {
                if (tab instanceof BrowserTabItem) {
                    downloadTabIcon((BrowserTabItem)tab);
                }
            }
        }
    }

    /*
    * download the icons whose transformed url has become available
    */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEvent(URLTransformCompleteEvent event) {
        if(event != null) {
            if(URLTransformCompleteEvent.TransformType.CUSTOM_TAB == event.getTransformType()) {
                for (TabItem tab : tabs) {
                    if (tab instanceof BrowserTabItem) {
                        BrowserTabItem t = (BrowserTabItem)tab;
                        String iconSourceUrl = t.getIcon();
                        // Every tab whose icon URL equals the original URL gets the result, so
                        // tabs sharing an icon URL all download from one transform.
                        if(TextUtils.equals(iconSourceUrl, event.getOriginalUrl())) {
                            t.setTransformedIconUrl(event.getTransformedUrl());
                            new IconDownloadTask((BrowserTabItem) tab).execute();
                        }
                    }
                }
            }
        }
    }

    /**
     * hitCount and the event change only when some badge was set, so repeated resets post nothing.
     */
    public void resetHitCounts() {
        boolean hadHitTabs = false;
        for (TabItem item : tabs) {
            if (item.getBadgeCount() > 0) {
                item.setBadgeCount(0);
                hadHitTabs = true;
            }
        }
        if (hadHitTabs) {
            hitCount = 0;
            EventBus.getDefault().post(new HitCountChangedEvent(0));
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers affect the manager
     * directly.
     */
    public List<TabItem> getTabs() {
        return tabs;
    }

    @Override
    public void onPrimaryServiceSignedOut() {
        // Clears both lists and stops watching before unregistering; no refresh event is posted
        // here.
        clearPluginConfig();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onContactPresenceChanged(Contact contact) {
        if (contact == null) {
            return;
        }

        EventBus.getDefault().post(new ContactOpenEvent(contact.getUri()));
    }

    /**
     * Has none of the enabled or duplicate checks, which live in canAddTab. The icon and the
     * stored icon path start empty, so downloadTabIcon ignores the tab until an icon is set.
     */
    public boolean addTab(String title, String url) {
        if (rejectIfTabLimitReached()) {
            return false;
        }

        // A null or empty URL passes through unchanged; otherwise ${UserID} is replaced as in
        // readTab.
        url = (!TextUtils.isEmpty(url)) ? url.replaceAll(Pattern.quote("${UserID}"), getUsername2()) : url;
        BrowserTabItem browserTabItem = new BrowserTabItem(allocateTabId(), title, "", url, false);
        tabs.add(browserTabItem);
        storedPlugins.add(new StoredPlugin(title, url, ""));

        notifyTabsChanged();
        logAnalyticsEvent("custom_tab_add", false);
        return true;
    }

    /**
     * The contact is posted as ContactOpenEvent once the watch list reports its presence.
     */
    public void forwardContact(@NonNull Contact contact) {
        pluginHelper.startWatching(contact);
    }

    @Override
    public void onPrimaryServiceSignedIn() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        watchPluginConfig();
    }

    /**
     * Unwatching the key stops ConfigChangedEvent from reloading tabs after sign-out.
     */
    private void clearPluginConfig() {
        clearTabs();
        JcfServiceManager.getInstance().getConfigManager().unwatchConfig("jabber-plugin-config");
    }

    /**
     * Clears the lists in place, so the list objects stay the same.
     */
    private void clearTabs() {
        if (tabs != null) {
            tabs.clear();
        }

        if (storedPlugins != null) {
            storedPlugins.clear();
        }
    }

    /**
     * Checks run in order: disabled setting, then the tab limit, then a duplicate title. The first
     * two show a toast, while a duplicate returns false silently.
     */
    public boolean canAddTab(String title) {
        if (!JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isCustomTabsAllowed()) {
            JabberUtils.showToast(R.string.browser_plugin_custom_tab_is_disabled);
            return false;
        }

        if (rejectIfTabLimitReached() || hasTabWithKey(title)) {
            return false;
        }
        return true;
    }

    /**
     * Drops all pending contact watches, so no further ContactOpenEvent fires for them.
     */
    public void resetPluginHelper() {
        pluginHelper.clearWatches();
    }
}
