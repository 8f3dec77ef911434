/*
 * Describes one browser-plugin tab: its tooltip, icon, URL, admin-configured flag, and the icon
 * and page URLs rewritten by edge. It always uses item type 4 and BrowserPluginLaunchFragment,
 * with icon and title resources 0. The public constructor looks for an icon file derived from the
 * URL and records its path only if that file exists. As a Parcelable, the parcel constructor must
 * read fields in exactly the order writeToParcel writes them, menuId first.
 */
package app.tabs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cisco.jabber.app.browserplugin.BrowserPluginLaunchFragment;
import com.cisco.jabber.app.menu.BrowserPluginManager;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

import java.io.File;

public class BrowserTabItem extends TabItem implements Parcelable {
  public static final Creator<BrowserTabItem> CREATOR = new Creator<BrowserTabItem>() {
    @Override
    public BrowserTabItem createFromParcel(Parcel in) {
      return new BrowserTabItem(in);
    }

    @Override
    public BrowserTabItem[] newArray(int size) {
      return new BrowserTabItem[size];
    }
  };
  private String tooltip;
  private String icon;
  private String url;
  /**
   * Starts as "" and setInternal replaces null with "". isInternal compares this value with "true"
   * ignoring case.
   */
  private String internal = "";

  private boolean adminConfigured;         //false - user-added app, true - preconfigured by admin
  private String transformedIconUrl;       //url transformed by edge for icon
  private String iconFilePath;
  private String transformedPageUrl;       //url transformed by edge for this app page

  public BrowserTabItem(int menuId, String tooltip, String icon, String url, boolean isAdminConfigured) {
    super(menuId, 0, 0, 4, BrowserPluginLaunchFragment.class);
    this.tooltip = tooltip;
    this.icon = icon;
    this.url = url;
    this.adminConfigured = isAdminConfigured;
    // The URL is passed as the app name for the icon lookup. If no file exists at the derived
    // path, iconFilePath stays null.
    loadIconFile(url);
  }

  /**
   * menuId is read first and handed straight to the super constructor, matching its first place in
   * writeToParcel. The icon file lookup is not repeated here; the parcelled iconFilePath is used
   * as it is.
   */
  protected BrowserTabItem(Parcel in) {
    super(in.readInt(), 0, 0, 4, BrowserPluginLaunchFragment.class);
    tooltip = in.readString();
    icon = in.readString();
    url = in.readString();
    internal = in.readString();
    // The boolean travels as one byte, and any nonzero byte reads back as true.
    adminConfigured = in.readByte() != 0;
    transformedIconUrl = in.readString();
    iconFilePath = in.readString();
    transformedPageUrl = in.readString();
  }

  /**
   * Returns false for a null or empty name, or when no file exists at the derived path. On failure
   * it leaves iconFilePath untouched, so an earlier value survives.
   */
  private boolean loadIconFile(String appName) {
    if (TextUtils.isEmpty(appName)) {
      return false;
    }

    String filePath = BrowserPluginManager.getIconFilePath(appName);

    if (!new File(filePath).exists()) {
      return false;
    }

    setIconFilePath(filePath);
    return true;
  }

  public String getIconFilePath() {
    return iconFilePath;
  }

  @Override
  public int describeContents() {
    return 0;
  }


  public String getIcon() {
    return icon;
  }

  public String getTooltip() {
    return tooltip;
  }

  public String getTransformedIconUrl() {
    return transformedIconUrl;
  }

  public String getTransformedPageUrl() {
    return transformedPageUrl;
  }

  public String getUrl() {
    return url;
  }

  public boolean isAdminConfigured() {
    return adminConfigured;
  }

  /**
   * True only when internal is "true" in any letter case, such as "TRUE", and the settings
   * delegate also allows custom tabs. The config manager is queried again on every call.
   */
  public boolean isInternal() {
    return "true".equalsIgnoreCase(internal)
        && JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isCustomTabsAllowed();
  }

  /**
   * Logs the tooltip with the new path each time the path is set, including from the constructor's
   * icon lookup.
   */
  public void setIconFilePath(String iconFilePath) {
    this.iconFilePath = iconFilePath;
    Logger.log(Logger.LoggerModule.LIFECYCLE, BrowserTabItem.class, "setIconFilePath",
        "tooltip: " + tooltip + ",IconFilePath = " + this.iconFilePath);
  }

  public void setInternal(String internal) {
    this.internal = internal == null ? "" : internal;
  }

  public void setTooltip(String tooltip) {
    this.tooltip = tooltip;
  }

  public void setTransformedIconUrl(String transformedIconUrl) {
    this.transformedIconUrl = transformedIconUrl;
  }

  public void setTransformedPageUrl(String transformedPageUrl) {
    this.transformedPageUrl = transformedPageUrl;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  @Override
  public String toString() {
    return "TabItem: tooltip:" + tooltip
        + " menuId:" + menuId
        + " icon:" + icon
        + " url:" + url
        + " internal:" + internal
        + " isAdminConfigured:" + adminConfigured
        + " transformedIconUrlByEdge:" + transformedIconUrl
        + " iconFilePath:" + iconFilePath
        + " transformedPageUrlByEdge:" + transformedPageUrl;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(menuId);
    dest.writeString(tooltip);
    dest.writeString(icon);
    dest.writeString(url);
    dest.writeString(internal);
    dest.writeByte((byte) (adminConfigured ? 1 : 0));
    dest.writeString(transformedIconUrl);
    dest.writeString(iconFilePath);
    dest.writeString(transformedPageUrl);
  }
}
