/*
 * Mutable holder; statusCode stays 0 and body null until they are set.
 */
package com.minolin.tapsdk.internal.utils

/**
 * Status and body of a response read by [HttpHelper].
 */
internal class HttpResponse {
    var statusCode: Int = 0
    var body: String? = null
}
