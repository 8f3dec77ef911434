/*
 * Holds a tab or menu item's id, icon and title resources, type, fragment class, visibility flags
 * and badge count. Identity rests on menuId alone: equals, hashCode and toString read only that
 * field. Two items of the same class with the same menuId are therefore equal whatever their other
 * fields hold.
 */
package app.tabs;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

public class TabItem {

  /**
   * tab- menu item id
   */
  public int menuId;

  /**
   * tab- menu item drawable id
   */
  @DrawableRes
  public int iconRes;

  /**
   * tab- menu item string id
   */
  @StringRes
  public int titleRes;

  /**
   * tag name of fragment
   */
  public String tag;

  /**
   * tab- menu item type
   */
  public int itemType;

  public Class<? extends Fragment> fragmentClass;

  /**
   * tab- menu item display string id
   */
  @StringRes
  public int secondaryTitleRes;

  /**
   * visible, selectable and enabled start false, because no constructor sets them.
   */
  public boolean visible;

  public boolean selectable;

  public boolean enabled;

  private int badgeCount;

  public TabItem() {
    this(0);
  }

  public TabItem(int menuId, int iconRes, int titleRes, int tabItemType,
      Class<? extends Fragment> fragmentClass) {
    this.menuId = menuId;
    this.iconRes = iconRes;
    this.titleRes = titleRes;
    this.itemType = tabItemType;
    this.fragmentClass = fragmentClass;
    // The secondary title starts equal to the title; callers must set it separately to make it
    // differ.
    this.secondaryTitleRes = titleRes;
  }

  public TabItem(int menuId, int iconRes, int titleRes, int tabItemType) {
    this.menuId = menuId;
    this.iconRes = iconRes;
    this.titleRes = titleRes;
    this.itemType = tabItemType;
    this.secondaryTitleRes = titleRes;
  }

  /**
   * menuId stays 0 and fragmentClass stays null here. The shorter constructors chain down to this
   * one, so TabItem(2) gives type 2 with every resource id and menuId at 0.
   */
  public TabItem(int iconRes, int titleRes, int tabItemType) {
    this.iconRes = iconRes;
    this.titleRes = titleRes;
    this.itemType = tabItemType;
    this.secondaryTitleRes = titleRes;

  }

  public TabItem(int titleRes, int tabItemType) {
    this(0, titleRes, tabItemType);
  }

  public TabItem(int tabItemType) {
    this(0, tabItemType);
  }

  public int getBadgeCount() {
    return badgeCount;
  }

  public void setBadgeCount(int badgeCount) {
    this.badgeCount = badgeCount;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses getClass rather than instanceof, so a BrowserTabItem never equals a plain TabItem with
    // the same menuId.
    if (o == null || getClass() != o.getClass()) return false;

    TabItem item = (TabItem) o;

    return menuId == item.menuId;
  }

  @Override
  public int hashCode() {
    return menuId;
  }

  @Override
  public String toString() {
    return String.valueOf(menuId);
  }
}
