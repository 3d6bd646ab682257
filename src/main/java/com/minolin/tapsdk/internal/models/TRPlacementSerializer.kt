/*
 * A hand-written kotlinx.serialization serializer for TRPlacement, whose four fields are all
 * nullable and optional. The companion descriptor fixes each field's element index (0 to 3), and
 * serialize, deserialize and childSerializers must list the fields in that same order. Null fields
 * are left out of the output unless the format asks for defaults. Decoding supports both
 * sequential and keyed input, and any field missing from the input comes back as null.
 */
package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacementDetails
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
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class)
class TRPlacementSerializer : GeneratedSerializer<TRPlacement> {
    /**
     * Delegates to the companion, so every instance reports the one descriptor that is built when
     * the companion is loaded.
     */
    override val descriptor: SerialDescriptor
        get() = TRPlacementSerializer.descriptor

    companion object {
        val instance: TRPlacementSerializer = TRPlacementSerializer()
        /**
         * The serial name is the class's fully qualified name. Element order sets the indices used
         * below. isOptional lets input that lacks any of these keys still decode.
         */
        val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.minolin.tapsdk.internal.models.TRPlacement") {
            element("tag", String.serializer().nullable.descriptor, isOptional = true)
            element("error", TRError.serializer().nullable.descriptor, isOptional = true)
            element("offer", TROfferSerializer.nullable.descriptor, isOptional = true)
            element("placement_details", TRPlacementDetails.serializer().nullable.descriptor, isOptional = true)
        }
    }

    /**
     * Must match the descriptor's element order, because formats pair these serializers with
     * element indices.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer().nullable,
        TRError.serializer().nullable,
        TROfferSerializer.nullable,
        TRPlacementDetails.serializer().nullable
    )

    override fun serialize(encoder: Encoder, value: TRPlacement) {
        val output = encoder.beginStructure(descriptor)
        // A null field is skipped unless the format's shouldEncodeElementDefault returns true for
        // that index. In that case it is written as an explicit null.
        if (output.shouldEncodeElementDefault(descriptor, 0) || value.tag != null) {
            output.encodeNullableSerializableElement(descriptor, 0, String.serializer(), value.tag)
        }
        if (output.shouldEncodeElementDefault(descriptor, 1) || value.error != null) {
            output.encodeNullableSerializableElement(descriptor, 1, TRError.serializer(), value.error)
        }
        if (output.shouldEncodeElementDefault(descriptor, 2) || value.offer != null) {
            output.encodeNullableSerializableElement(descriptor, 2, TROfferSerializer, value.offer)
        }
        if (output.shouldEncodeElementDefault(descriptor, 3) || value.placementDetails != null) {
            output.encodeNullableSerializableElement(descriptor, 3, TRPlacementDetails.serializer(), value.placementDetails)
        }
        output.endStructure(descriptor)
    }

    /**
     * Each field starts as null, so a key absent from the input yields null in the returned
     * TRPlacement.
     */
    override fun deserialize(decoder: Decoder): TRPlacement {
        val input = decoder.beginStructure(descriptor)
        var tag: String? = null
        var error: TRError? = null
        var offer: TROffer? = null
        var placementDetails: TRPlacementDetails? = null
        var seen = 0

        // When the format promises every element in descriptor order, each index is read once,
        // with no key loop.
        if (input.decodeSequentially()) {
            tag = input.decodeNullableSerializableElement(descriptor, 0, String.serializer(), tag)
            error = input.decodeNullableSerializableElement(descriptor, 1, TRError.serializer(), error)
            offer = input.decodeNullableSerializableElement(descriptor, 2, TROfferSerializer, offer)
            placementDetails = input.decodeNullableSerializableElement(descriptor, 3, TRPlacementDetails.serializer(), placementDetails)
            seen = 0xF
        } else {
            var done = false
            // Reads keys until decodeElementIndex returns DECODE_DONE. If a key repeats, the
            // variable is reassigned, so the later value is the one kept.
            while (!done) {
                // Keys may arrive in any order. An index outside 0–3 throws SerializationException.
                when (val element = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> done = true
                    0 -> {
                        tag = input.decodeNullableSerializableElement(descriptor, 0, String.serializer(), tag)
                        seen = seen or 0b1
                    }
                    1 -> {
                        error = input.decodeNullableSerializableElement(descriptor, 1, TRError.serializer(), error)
                        seen = seen or 0b10
                    }
                    2 -> {
                        offer = input.decodeNullableSerializableElement(descriptor, 2, TROfferSerializer, offer)
                        seen = seen or 0b100
                    }
                    3 -> {
                        placementDetails = input.decodeNullableSerializableElement(descriptor, 3, TRPlacementDetails.serializer(), placementDetails)
                        seen = seen or 0b1000
                    }
                    else -> throw SerializationException("An unknown field for index $element")
                }
            }
        }

        // Closes the structure only after all elements are read, so the decoder can finish
        // consuming this object before the caller continues.
        input.endStructure(descriptor)

        return TRPlacement(
            tag = tag,
            error = error,
            offer = offer,
            placementDetails = placementDetails
        )
    }
}
