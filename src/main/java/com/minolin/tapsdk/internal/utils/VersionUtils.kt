/*
 * Picks the SDK version string to report. It probes by reflection for a Unity player class or
 * React Native bridge classes, then reads a version constant from the matching bridge. Any missing
 * class or field falls back to the built-in default.
 */
package com.minolin.tapsdk.internal.utils

import android.util.Log
import com.minolin.tapsdk.internal.state.LogLevel

internal object VersionUtils {
    fun getSdkVersion(): String {
        // Check for unity game
        val isUnity = try {
            Class.forName("com.unity3d.player.UnityPlayer")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
        return when {
            isUnity -> getUnityBridgeVersion() ?: "3.7.2"
            else -> getReactBridgeVersion() ?: "3.7.2"
        }
    }

    private fun getUnityBridgeVersion(): String? {
        return try {
            val bridgeClass = Class.forName("com.minolin.ktunitybridge.BuildConfig")
            // The null receiver reads a static field. A missing field, a non-String value or a
            // null constant gives null, and the caller falls back to the default.
            bridgeClass.getField("TAP_UNITY_BRIDGE_VERSION").apply { isAccessible = true }.get(null) as String?
        } catch (e: Exception) {
            if (LogSettings.logLevel == LogLevel.DEBUG) Log.e(
                "[TR] TRLog_Vers", "unityBridgeVersion(): $e", null
            )
            null
        }
    }

    private fun getReactBridgeVersion(): String? {
        // Detect React Native applications
        try {
            // Either class marks a React Native app; only when both are absent does it return null
            // early.
            Class.forName("com.minolin.tapsdk.ReactNativeBridgeVersion")
        } catch (e: ClassNotFoundException) {
            try {
                Class.forName("com.minolin.tapsdk.TapsdkPackage")
            } catch (e: ClassNotFoundException) {
                return null
            }
        }

        // Even when only the package class was found, the version is still read from the bridge
        // version class, whose absence ends in the catch and null.
        return try {
            val bridgeClass = Class.forName("com.minolin.tapsdk.ReactNativeBridgeVersion")
            bridgeClass.getField("VERSION").apply { isAccessible = true }.get(null) as String?
        } catch (e: Exception) {
            if (LogSettings.logLevel == LogLevel.DEBUG) Log.e(
                "[TR] TRLog_Vers", "reactBridgeVersion(): $e", null
            )
            null
        }
    }
}
