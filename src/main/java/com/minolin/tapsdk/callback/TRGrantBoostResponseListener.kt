package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRGrantBoostResponse

/**
 * A single-method interface, so callers can pass a lambda; the response may be null.
 */
fun interface TRGrantBoostResponseListener {
    fun onGrantBoostResponse(grantBoostResponse: TRGrantBoostResponse?)
}
