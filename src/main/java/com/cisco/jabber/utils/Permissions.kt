/*
 * Kotlin shortcuts over PermissionUtils: a property for the media permissions and Fragment
 * extensions that forward to the Java check and launcher registration.
 */
package com.cisco.jabber.utils

import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment

/** The permissions for photos and videos, as PermissionUtils.MEDIA_PERMISSIONS. */
val mediaPermissions: Array<String>
    get() = PermissionUtils.MEDIA_PERMISSIONS

/**
 * The spread operator passes the array's elements as the Java varargs.
 */
fun Fragment.hasPermissions(permissions: Array<String>): Boolean =
    PermissionUtils.fragmentHasPermissions(this, *permissions)

fun Fragment.registerFragmentPermissionLauncher(callback: (Boolean) -> Unit): ActivityResultLauncher<Array<String>> =
    PermissionUtils.registerFragmentPermissionLauncher(this, callback)
