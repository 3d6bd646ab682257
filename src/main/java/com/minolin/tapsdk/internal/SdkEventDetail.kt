/*
 * Immutable pairing of a message with a class name, using data-class equality.
 */
package com.minolin.tapsdk.internal

data class SdkEventDetail(
    val message: String,
    val className: String
)
