/*
 * Fixed SDK error numbers 1000 to 1004, each paired with its message text.
 */
package com.minolin.tapsdk.utils

enum class TapErrorCodes(val code: Int, val description: String) {
    SDK_NOT_READY(1000, "SDK is not ready"),
    NO_INTERNET_CONNECTION(1001, "No internet connection"),
    MISSING_USER_IDENTIFIER(1002, "User identifier is missing"),
    MISSING_ATTRIBUTE(1003, "Required attribute is missing"),
    SERVICE_UNAVAILABLE(1004, "Service unavailable");

    fun errorMessage(): String = description
}
