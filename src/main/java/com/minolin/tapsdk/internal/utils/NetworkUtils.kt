/*
 * Answers connectivity questions from ConnectivityManager's active network. Any exception, such as
 * a missing network state permission, is turned into offline or none. isNetworkAvailable gives the
 * same answer as isOnline.
 */
package com.minolin.tapsdk.internal.utils

import android.content.Context
import android.net.ConnectivityManager

internal object NetworkUtils {
    /**
     * True when the active network is connected; any failure reads as offline.
     */
    fun isOnline(context: Context): Boolean = runCatching {
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo?.isConnected == true
    }.getOrDefault(false)

    fun isNetworkAvailable(context: Context): Boolean = isOnline(context)

    /**
     * The active network's type in lower case, e.g. "wifi" or "mobile"; "none" without one.
     */
    fun getConnectionType(context: Context): String = runCatching {
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo?.typeName?.lowercase()
    }.getOrNull() ?: "none"
}
