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
 * CloseNavItemSerializer
 *
 * - Serializer for `CloseNavItem`, which has a single optional `title` element.
 * - The `descriptor` property holds the serial descriptor for `CloseNavItem`.
 * - The `childSerializers()` function returns the serializers for the child elements.
 * - The `deserialize()` function decodes the serialized data into a `CloseNavItem`.
 * - The `serialize()` function encodes a `CloseNavItem`; `title` is skipped when null unless defaults are encoded.
 */
@OptIn(InternalSerializationApi::class)
internal object CloseNavItemSerializer : GeneratedSerializer<CloseNavItem> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.minolin.tapsdk.internal.models.configuration.CloseNavItem") {
        // Marked optional, so a payload without title still decodes and leaves it null.
        element("title", String.serializer().nullable.descriptor, isOptional = true)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(String.serializer().nullable)
    }

    override fun deserialize(decoder: Decoder): CloseNavItem = decoder.decodeStructure(descriptor) {
        var title: String? = null
        // In sequential mode the format supplies every element in declared order, so the index
        // loop is skipped.
        if (!decodeSequentially()) {
            var index = 0
            while (index != CompositeDecoder.DECODE_DONE) {
                index = decodeElementIndex(descriptor)
                when (index) {
                    CompositeDecoder.DECODE_DONE -> index = CompositeDecoder.DECODE_DONE
                    0 -> {
                        // The current title is passed as the previous value; a repeated title key
                        // replaces the earlier one, so the last occurrence wins.
                        title = decodeNullableSerializableElement(descriptor, 0, String.serializer(), title)
                    }
                    else -> throw SerializationException("An unknown field for index $index")
                }
            }
        } else {
            title = decodeNullableSerializableElement(descriptor, 0, String.serializer(), null)
        }
        CloseNavItem(title)
    }

    override fun serialize(encoder: Encoder, value: CloseNavItem) = encoder.encodeStructure(descriptor) {
        // Unless the format encodes defaults, a null title is left out of the output entirely
        // rather than written as null.
        if (shouldEncodeElementDefault(descriptor, 0) || value.title != null) encodeNullableSerializableElement(descriptor, 0, String.serializer(), value.title)
    }
}
