package com.renbenix

/**
 * A missing key and a non-String value both give "", which getHash writes as "null".
 */
private fun Map<*, *>.stringOrEmpty(key: String): String = this[key] as? String ?: ""

// Joins the attribution fields with "_", writing "null" for blank ones.
private fun Map<*, *>.getHash(): String = listOf(
    stringOrEmpty("af_status"),
    stringOrEmpty("media_source"),
    stringOrEmpty("adset"),
    stringOrEmpty("af_ad")
)
    .joinToString("_") {
        it.ifBlank { "null" }
    }
