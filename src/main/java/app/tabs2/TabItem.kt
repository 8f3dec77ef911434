/*
 * Pairs a tab title with the fragment class to show.
 */
package app.tabs2

import androidx.fragment.app.Fragment

class TabItem(val title: String, val fragmentClass: Class<out Fragment>)
