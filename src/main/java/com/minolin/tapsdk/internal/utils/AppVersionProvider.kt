/*
 * runCatching turns NameNotFoundException or any other failure into null. A missing version name
 * becomes an empty string, and PackageInfoCompat supplies the long version code on old API levels
 * too.
 */
package com.minolin.tapsdk.internal.utils

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

internal object AppVersionProvider {
    /**
     * The host app's version name and number; null when the package info cannot be read.
     */
    fun getAppVersion(context: Context): AppVersion? = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        AppVersion(info.versionName ?: "", PackageInfoCompat.getLongVersionCode(info))
    }.getOrNull()
}
