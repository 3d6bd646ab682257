/*
 * Suspend wrapper that only calls the given function; readOrcaParams calls it inside its
 * main-thread block.
 */
package com.minolin.tapsdk.internal.storage

/**
 * Passes the token first and the user identifier second, in the callback's argument order.
 */
internal suspend fun invokeWithOrcaParams(
    function: (String, String) -> Unit,
    token: String,
    userIdentifier: String
) {
    function(token, userIdentifier)
}
