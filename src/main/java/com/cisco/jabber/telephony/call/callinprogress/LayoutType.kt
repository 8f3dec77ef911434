/*
 * Maps each conference layout choice to its icon, its label and its ConferenceLayout value, and
 * finds the entry for a given layout. Three names differ from the ConferenceLayout constants:
 * Equal maps to Grid, Auto to Activity and Prominent to FocusedGrid.
 */
package com.cisco.jabber.telephony.call.callinprogress

import com.cisco.im.intune.R
import com.cisco.jabber.jcf.telephonyservicemodule.ConferenceLayout
import java.util.Objects

// icResId values are drawable resource ids
enum class LayoutType constructor(val icResId: Int, val strResId: Int, val layout: ConferenceLayout) {
    /**
     * requireNonNull fails enum initialization with the given message if the ConferenceLayout
     * constant is null.
     */
    Fullscreen(R.drawable.ic_layout_single, R.string.conference_layout_single, Objects.requireNonNull(ConferenceLayout.Fullscreen, "Fullscreen must not be null")),
    Overlay(R.drawable.ic_layout_overlay, R.string.conference_layout_overlay, Objects.requireNonNull(ConferenceLayout.Overlay, "Overlay must not be null")),
    Equal(R.drawable.ic_layout_grid, R.string.conference_layout_grid, Objects.requireNonNull(ConferenceLayout.Grid, "Grid must not be null")),
    Auto(R.drawable.ic_layout_auto, R.string.conference_layout_auto, Objects.requireNonNull(ConferenceLayout.Activity, "Activity must not be null")),
    Prominent(R.drawable.ic_layout_prominent, R.string.conference_layout_prominent, Objects.requireNonNull(ConferenceLayout.FocusedGrid, "FocusedGrid must not be null"));

    companion object {
        @JvmStatic
        fun fromConferenceLayout(layout: ConferenceLayout): LayoutType? {
            // Scans entries in declaration order and returns the first whose layout matches, or
            // null when none does.
            for (layoutType in values()) {
                if (layoutType.layout == layout) {
                    return layoutType
                }
            }
            return null
        }
    }
}
