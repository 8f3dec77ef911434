/*
 * Single-method callback that receives the selected TabItem; it can be a lambda.
 */
package app.tabs;

public interface TabSelectionListener {
  void onTabSelected(TabItem tab);
}
