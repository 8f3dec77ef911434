package app.ui.dialog

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Menu row given by string resource, with optional start-icon and text-color resources.
 */
data class ResIdDialogItem(
    @StringRes val strId: Int,
    @DrawableRes val iconId: Int?,
    @ColorRes val colorId: Int?
) : DialogItem
