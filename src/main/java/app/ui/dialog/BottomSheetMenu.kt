/*
 * Builds and shows a Material bottom sheet of tappable text rows. The Builder collects items, an
 * optional title and a selection listener. build creates the menu and shows it at once, or returns
 * null when no items were added. show inflates the sheet layout, binds the title, inflates one
 * TextView per item into the container and adjusts the sheet width. Tapping a row reports its
 * position and string resource id, then dismisses the sheet.
 */
package app.ui.dialog

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.graphics.drawable.DrawableCompat
import app.compat.AccessibilityUtils
import app.compat.ViewUtils
import com.cisco.im.intune.R
import com.google.android.material.bottomsheet.BottomSheetDialog

class BottomSheetMenu(
    private val context: Context,
    @StringRes private val titleRes: Int?,
    private val titleText: String?,
    private val items: ArrayList<DialogItem>,
    private val listener: OnItemSelectedListener
) {
    interface OnItemSelectedListener {
        fun onItemSelected(position: Int, @StringRes stringId: Int)
    }

    private val dialog = BottomSheetDialog(context)
    /**
     * Assigned only in show, before addItemViews reads it, so that order must be kept.
     */
    private lateinit var itemLayout: LinearLayout

    private fun addItemViews() {
        items.forEachIndexed { index, item ->
            val view = ViewUtils.inflateLayout(R.layout.bottom_sheet_dialog_item, itemLayout, false) as TextView
            if (item is ResIdDialogItem) {
                view.setText(item.strId)
                if (item.iconId != null) {
                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconId, 0, 0, 0)
                }
                // A color id of zero or less means no color. The tint applies to the start
                // drawable set just above, so it takes effect only when an icon was given.
                if (item.colorId != null && item.colorId > 0) {
                    view.setTextColor(context.getColor(item.colorId))
                    view.compoundDrawablesRelative[0]?.let { wrapped ->
                        DrawableCompat.setTint(wrapped, context.getColor(item.colorId))
                    }
                }
            } else if (item is ResDialogItem) {
                view.text = item.item
                item.icon?.let {
                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(BitmapDrawable(context.resources, it), null, null, null)
                }
            }
            view.setOnClickListener {
                // Rows built from ResDialogItem report 0 as the string id, so listeners must tell
                // them apart by position. For example, the third row reports index 2.
                listener.onItemSelected(index, (item as? ResIdDialogItem)?.strId ?: 0)
                dialog.dismiss()
            }
            itemLayout.addView(view, index)
            AccessibilityUtils.setupAccessibility(view)
        }
    }

    private fun bindTitle() {
        val title = dialog.findViewById<TextView>(R.id.bottom_dialog_title)
        // A resource title wins over literal text; with neither, both the title and its divider
        // are hidden.
        if (titleRes != null) {
            title?.setText(titleRes)
        } else if (titleText != null) {
            title?.text = titleText
        } else {
            title?.visibility = View.GONE
            dialog.findViewById<View>(R.id.divider)?.visibility = View.GONE
        }
    }

    fun show() {
        dialog.setContentView(R.layout.bottom_sheet_dialog)
        // The !! throws if the inflated layout has no item_container.
        itemLayout = dialog.findViewById<LinearLayout>(R.id.item_container)!!
        bindTitle()
        addItemViews()
        ViewUtils.adjustBottomSheetWidth(dialog)
        dialog.show()
    }

    /**
     * Lets a Kotlin lambda taking position and string id serve as the listener.
     */
    private class FunctionListenerAdapter(
        private val listener: (Int, Int) -> Unit
    ) : OnItemSelectedListener {
        override fun onItemSelected(position: Int, stringId: Int) {
            listener.invoke(position, stringId)
        }
    }

    class Builder(private val context: Context) {
        private val items = ArrayList<DialogItem>()
        private var titleRes: Int? = null
        private var titleString: String? = null
        /**
         * build reads this whenever items exist. If neither setListener nor setListenerFunction
         * was called, it throws UninitializedPropertyAccessException.
         */
        private lateinit var listener: OnItemSelectedListener

        /**
         * Each add call appends, so row order follows call order and repeated ids become separate
         * rows.
         */
        fun addStringItem(@StringRes stringId: Int): Builder = addItem(stringId, null, null)

        fun addItemWithIcon(@StringRes stringId: Int, @DrawableRes iconId: Int): Builder =
            addItem(stringId, iconId, null)

        fun addItem(@StringRes stringId: Int, @DrawableRes iconId: Int?, @ColorRes colorId: Int?): Builder {
            items.add(ResIdDialogItem(stringId, iconId, colorId))
            return this
        }

        fun setListener(listener: OnItemSelectedListener): Builder {
            this.listener = listener
            return this
        }

        fun setListenerFunction(listener: (Int, Int) -> Unit): Builder {
            this.listener = FunctionListenerAdapter(listener)
            return this
        }

        fun setTitle(@StringRes stringId: Int): Builder {
            titleRes = stringId
            return this
        }

        fun setTitleText(text: String): Builder {
            titleString = text
            return this
        }

        /**
         * For example, with two items it returns an already shown menu; with none it returns null
         * and never reads the listener.
         */
        fun build(): BottomSheetMenu? {
            if (items.isNotEmpty()) {
                return BottomSheetMenu(context, titleRes, titleString, items, listener).also { it.show() }
            }
            return null
        }
    }
}
