package app.ui.dialog

import android.graphics.Bitmap

/**
 * Menu row with literal text and an optional bitmap start icon.
 */
data class ResDialogItem(val item: String, val icon: Bitmap?) : DialogItem
