/*
 * Collects at most five key and value pairs for a placement and exports them as a JSON object.
 * Entries can come one at a time through addParameter, or from a map through fromMap, which checks
 * every entry first. Both paths raise PlacementCustomParametersException when the limits are
 * broken.
 */
package com.minolin.tapsdk.internal.models

import java.io.Serializable
import org.json.JSONObject

class PlacementCustomParameters : Serializable {

    /**
     * Keeps insertion order and allows duplicate keys, because addParameter checks only the count.
     */
    private val parameterList = ArrayList<PlacementParameter>()

    /**
     * When keys repeat, the later entry overwrites the earlier one, so the map can hold fewer
     * entries than the list.
     */
    private fun toMap() = HashMap<String, String>().apply {
        parameterList.forEach {
            put(it.key, it.value)
        }
    }

    @Throws(PlacementCustomParametersException::class)
    fun addParameter(parameter: PlacementParameter) {
        // With five entries already stored, a sixth call throws and leaves the list unchanged.
        if (parameterList.size >= MAX_PASS_VALUES) {
            throw PlacementCustomParametersException(
                String.format(
                    "Maximum number of parameters exceeded (%d)",
                    MAX_PASS_VALUES
                )
            )
        }
        parameterList.add(parameter)
    }

    @Throws(PlacementCustomParametersException::class)
    fun fromMap(map: Map<String?, String?>): PlacementCustomParameters {
        // Rejects oversized maps before any entry is checked; a map of exactly five passes.
        if (map.size > MAX_PASS_VALUES) {
            throw PlacementCustomParametersException(
                String.format(
                    "The maximum number of parameters is %d",
                    MAX_PASS_VALUES
                )
            )
        }
        // Builds a fresh instance and leaves the receiver's own list untouched.
        val parameters = PlacementCustomParameters()
        for ((key, value) in map) {
            when {
                key == null -> throw PlacementCustomParametersException("The parameter key can't be null")
                key.isEmpty() -> throw PlacementCustomParametersException("The parameter key size can't be zero")
                value == null -> throw PlacementCustomParametersException("The parameter value can't be null")
                // A value of exactly 256 characters passes, and an empty value is accepted.
                value.length > MAX_VALUE_LENGTH -> throw PlacementCustomParametersException(
                    "The parameter value length should be less than 256 characters"
                )
            }
            // If a later entry fails, the partly filled instance is dropped, because the exception
            // ends the call.
            parameters.addParameter(PlacementParameter(key, value))
        }
        return parameters
    }

    /**
     * The JSON key order follows HashMap iteration, not insertion order.
     */
    fun toJson() = JSONObject(this.toMap())

    class PlacementCustomParametersException(message: String) : Exception(message)

    companion object {
        const val MAX_VALUE_LENGTH = 256
        const val MAX_PASS_VALUES = 5
    }
}
