/*
 * Top-level color, dimension and drawable lookups, exposed to Java as the class ResourceUtils. The
 * forms without a receiver resolve against the application context, while the View and ViewHolder
 * extensions use the view's own context.
 */
@file:JvmName("ResourceUtils")

package com.cisco.jabber.utils

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cisco.jabber.droid.JabberApplication

@ColorInt
fun getColor(@ColorRes id: Int): Int =
    ContextCompat.getColor(JabberApplication.getContext(), id)

@ColorInt
fun View.getColor(
    @ColorRes id: Int,
): Int = ContextCompat.getColor(context, id)

@ColorInt
fun RecyclerView.ViewHolder.getColor(
    @ColorRes id: Int,
): Int = itemView.getColor(id)

fun View.getColorStateList(
    @ColorRes id: Int,
): ColorStateList? = ContextCompat.getColorStateList(context, id)

fun getDimensionPixelSize2(@DimenRes id: Int): Int =
    JabberApplication.getContext().resources.getDimensionPixelSize(id)

fun getDrawable(@DrawableRes id: Int): Drawable? =
    ContextCompat.getDrawable(JabberApplication.getContext(), id)
