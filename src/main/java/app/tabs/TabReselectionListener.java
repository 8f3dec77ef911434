/*
 * Single-method callback that receives the reselected TabItem; it can be a lambda.
 */
package app.tabs;

public interface TabReselectionListener {
  void onTabReselected(TabItem tab);
}
