package com.selnodex.ui.internal.script

/**
 * Builds, when invoked, the message for a failure to update SDKProducts, ending with the
 * exception's localized message.
 */
internal class UpdateProductsErrorMessage(private val e: Exception) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1 error: Error updating SDKProducts: ${e.localizedMessage}"
}
