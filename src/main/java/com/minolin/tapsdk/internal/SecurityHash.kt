package com.minolin.tapsdk.internal

import kotlinx.serialization.Serializable

/**
 * Has no properties; its encoding and decoding come entirely from SecurityHashSerializer.
 */
@Serializable(SecurityHashSerializer::class)
internal class SecurityHash
