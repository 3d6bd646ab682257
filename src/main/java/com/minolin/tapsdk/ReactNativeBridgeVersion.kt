/*
 * Holds one constant version string, visible only within this module.
 */
package com.minolin.tapsdk

internal object ReactNativeBridgeVersion {
    internal const val VERSION = "3.7.2"
}
