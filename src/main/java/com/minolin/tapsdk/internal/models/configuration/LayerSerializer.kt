package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer

/*
 * LayerSerializer
 *
 * - Serializer for `Layer`, which has a single optional `corner_radius` element.
 * - The `descriptor` property holds the serial descriptor for `Layer`.
 * - The `childSerializers()` function returns the serializers for the child elements.
 * - The `deserialize()` function decodes the serialized data into a `Layer`.
 * - The `serialize()` function encodes a `Layer`; `corner_radius` is skipped when null unless defaults are encoded.
 */
@OptIn(InternalSerializationApi::class)
internal object LayerSerializer : GeneratedSerializer<Layer> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.minolin.tapsdk.internal.models.configuration.Layer") {
        // Marked optional, so a payload without corner_radius still decodes with the value left
        // null.
        element("corner_radius", Float.serializer().nullable.descriptor, isOptional = true)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(Float.serializer().nullable)
    }

    override fun deserialize(decoder: Decoder): Layer = decoder.decodeStructure(descriptor) {
        // Stays null when corner_radius is absent from the input.
        var cornerRadius: Float? = null
        if (!decodeSequentially()) {
            var index = 0
            while (index != CompositeDecoder.DECODE_DONE) {
                index = decodeElementIndex(descriptor)
                when (index) {
                    CompositeDecoder.DECODE_DONE -> index = CompositeDecoder.DECODE_DONE
                    0 -> {
                        // The current value is passed as the previous one; a repeated
                        // corner_radius key replaces it, so the last occurrence wins.
                        cornerRadius = decodeNullableSerializableElement(descriptor, 0, Float.serializer(), cornerRadius)
                    }
                    else -> throw SerializationException("An unknown field for index $index")
                }
            }
        } else {
            // Sequential mode reads the single element directly, with no earlier value to merge
            // into.
            cornerRadius = decodeNullableSerializableElement(descriptor, 0, Float.serializer(), null)
        }
        Layer(cornerRadius)
    }

    override fun serialize(encoder: Encoder, value: Layer) = encoder.encodeStructure(descriptor) {
        // Unless the format encodes defaults, a null corner_radius is omitted from the output
        // rather than written as null.
        if (shouldEncodeElementDefault(descriptor, 0) || value.cornerRadius != null) encodeNullableSerializableElement(descriptor, 0, Float.serializer(), value.cornerRadius)
    }
}
