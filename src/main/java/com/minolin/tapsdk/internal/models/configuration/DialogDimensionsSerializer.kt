/*
 * Converts DialogDimensions to and from a structure with a single float element named height.
 * Decoding either reads height once in descriptor order or loops over the element indices the
 * decoder reports. Encoding always writes height.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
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
 * DialogDimensionsSerializer
 *
 * - Serializer for `DialogDimensions`, which has a single required `height` element.
 * - The `descriptor` property holds the serial descriptor for `DialogDimensions`.
 * - The `childSerializers()` function returns the serializers for the child elements.
 * - The `deserialize()` function decodes the serialized data into a `DialogDimensions`.
 * - The `serialize()` function encodes a `DialogDimensions`.
 */
@OptIn(InternalSerializationApi::class)
internal object DialogDimensionsSerializer : GeneratedSerializer<DialogDimensions> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.minolin.tapsdk.internal.models.configuration.DialogDimensions") {
        element("height", Float.serializer().descriptor, isOptional = false)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Array positions must match descriptor element indices, so index 0 here is the Float
        // serializer for height.
        return arrayOf(Float.serializer())
    }

    override fun deserialize(decoder: Decoder): DialogDimensions = decoder.decodeStructure(descriptor) {
        // If the input has no height key, the loop ends without assigning, and this 0.0f is what
        // DialogDimensions receives.
        var height: Float = 0.0f
        // When decodeSequentially returns true, the decoder reads elements in descriptor order, so
        // the single read in the else branch is enough; otherwise keys can arrive in any order.
        if (!decodeSequentially()) {
            var index = 0
            while (index != CompositeDecoder.DECODE_DONE) {
                index = decodeElementIndex(descriptor)
                when (index) {
                    // This reassignment changes nothing; the while condition ends the loop on the
                    // next check.
                    CompositeDecoder.DECODE_DONE -> index = CompositeDecoder.DECODE_DONE
                    0 -> {
                        // If height appears twice, each read overwrites the last, so the later
                        // value wins.
                        height = decodeFloatElement(descriptor, 0)
                    }
                    else -> throw SerializationException("An unknown field for index $index")
                }
            }
        } else {
            height = decodeFloatElement(descriptor, 0)
        }
        DialogDimensions(height)
    }

    override fun serialize(encoder: Encoder, value: DialogDimensions) = encoder.encodeStructure(descriptor) {
        // Nothing checks for a default here, so height is always written; a value of 0.0f is still
        // encoded.
        encodeFloatElement(descriptor, 0, value.height)
    }
}
