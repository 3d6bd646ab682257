/*
 * Converts TROfferNavigationPayload to and from a structure with one optional, nullable
 * "offer_url" element, using kotlinx.serialization structure encoders and decoders. When decoding,
 * the element is read in one pass if the decoder reports sequential order, or else by looping over
 * element indices until DECODE_DONE. If the key is missing, the URL stays null. When encoding, the
 * key is written only if the URL is non-null or the format asks for defaults.
 */
package com.minolin.tapsdk.internal.callback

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

internal object OfferNavigationPayloadSerializer : GeneratedSerializer<TROfferNavigationPayload> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.minolin.tapsdk.internal.callback.TROfferNavigationPayload") {
            // Because the element is optional, input may omit the key, so index 0 never comes up
            // and offerUrl stays null.
            element("offer_url", String.serializer().nullable.descriptor, isOptional = true)
        }

    override fun childSerializers() = arrayOf<KSerializer<*>>(String.serializer().nullable)

    override fun deserialize(decoder: Decoder): TROfferNavigationPayload {
        val dec = decoder.beginStructure(descriptor)
        var seen = 0
        var offerUrl: String? = null
        // A sequential decoder gives elements in descriptor order without indices, so element 0 is
        // read directly.
        if (dec.decodeSequentially()) {
            offerUrl = dec.decodeNullableSerializableElement(descriptor, 0, String.serializer(), null)
            seen = seen or 0x00000001
        } else {
            while (true) {
                val index = dec.decodeElementIndex(descriptor)
                // Index 0 is offer_url, DECODE_DONE ends the loop, and any other index throws
                // SerializationException.
                when (index) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        // If the key appears twice, the later read replaces the earlier value.
                        offerUrl = dec.decodeNullableSerializableElement(descriptor, 0, String.serializer(), offerUrl)
                        seen = seen or 0x00000001
                    }
                    else -> throw SerializationException("An unknown field for index $index")
                }
            }
        }
        dec.endStructure(descriptor)
        return TROfferNavigationPayload(offerUrl)
    }

    override fun serialize(encoder: Encoder, value: TROfferNavigationPayload) {
        val enc = encoder.beginStructure(descriptor)
        // For a null URL under a format that omits defaults, such as Json with encodeDefaults
        // false, no key is written and the output is {}.
        if (enc.shouldEncodeElementDefault(descriptor, 0) || value.offerUrl != null) {
            enc.encodeNullableSerializableElement(descriptor, 0, String.serializer(), value.offerUrl)
        }
        enc.endStructure(descriptor)
    }
}
