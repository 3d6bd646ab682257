/*
 * Converts TRNotificationOptions to and from any kotlinx.serialization format as a structure of
 * two required elements, can_prompt and reprompt_interval_seconds. The descriptor,
 * childSerializers, both decode paths and serialize all use the same index order, 0 for the flag
 * and 1 for the interval, so adding or moving an element means changing all of them together.
 */
package com.minolin.tapsdk.internal.models

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
internal object TRNotificationOptionsSerializer : GeneratedSerializer<TRNotificationOptions> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.minolin.tapsdk.internal.models.TRNotificationOptions") {
            element("can_prompt", Boolean.serializer().descriptor, isOptional = false)
            element("reprompt_interval_seconds", Long.serializer().descriptor, isOptional = false)
        }

    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(Boolean.serializer(), Long.serializer())

    override fun deserialize(decoder: Decoder): TRNotificationOptions {
        val composite = decoder.beginStructure(descriptor)
        // These starting values are what the result keeps if an element never arrives, because
        // this method does not check that both were seen; an input holding only can_prompt yields
        // an interval of 0.
        var canPrompt = false
        var repromptIntervalSeconds = 0L
        // Formats that answer true promise every element in descriptor order, so both are read by
        // fixed index with no index lookup.
        if (composite.decodeSequentially()) {
            canPrompt = composite.decodeBooleanElement(descriptor, 0)
            repromptIntervalSeconds = composite.decodeLongElement(descriptor, 1)
        } else {
            loop@ while(true) {
                val index = composite.decodeElementIndex(descriptor)
                if (index == CompositeDecoder.DECODE_DONE) break@loop
                // Indices come from the descriptor; any other index ends decoding with a
                // SerializationException instead of being skipped.
                when(index) {
                    0 -> canPrompt = composite.decodeBooleanElement(descriptor, 0)
                    1 -> repromptIntervalSeconds = composite.decodeLongElement(descriptor, 1)
                    else -> throw SerializationException("An unknown field for index $index")
                }
            }
        }
        composite.endStructure(descriptor)
        return TRNotificationOptions(canPrompt, repromptIntervalSeconds)
    }

    override fun serialize(encoder: Encoder, value: TRNotificationOptions) {
        val composite = encoder.beginStructure(descriptor)
        // Both elements are always written, false and 0 included, because serialize applies no
        // default check to either one.
        composite.encodeBooleanElement(descriptor, 0, value.canPrompt)
        composite.encodeLongElement(descriptor, 1, value.repromptIntervalSeconds)
        composite.endStructure(descriptor)
    }
}
