/*
 * Maps TROffer, an optional event plus an optional list of surveys, to and from a two-element
 * structure. Reading hands the event to TROfferEventSerializer and each survey to
 * TRSurvey.serializer() inside a list, and leaves either property null when its key is absent or
 * null. Writing skips null properties unless the format encodes defaults. Indices 0 and 1 tie
 * together the descriptor, childSerializers, the decode branches and the encode calls, so they
 * must change as a group.
 */
package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.models.TRSurvey
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object TROfferSerializer : GeneratedSerializer<TROffer> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.minolin.tapsdk.internal.models.TROffer") {
            element("offer_event", TROfferEventSerializer.nullable.descriptor, isOptional = true)
            // ListSerializer wraps TRSurvey.serializer(), so this element is an ordered list in
            // which every entry is a full survey structure.
            element("surveys", ListSerializer(TRSurvey.serializer()).nullable.descriptor, isOptional = true)
        }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            TROfferEventSerializer.nullable,
            ListSerializer(TRSurvey.serializer()).nullable
        )
    }

    override fun deserialize(decoder: Decoder): TROffer {
        val composite = decoder.beginStructure(descriptor)
        var offerEvent: TROfferEvent? = null
        // An empty list and null stay distinct: [] in the input decodes to an empty list, while an
        // absent or null key leaves surveys null.
        var surveys: List<TRSurvey>? = null
        if (composite.decodeSequentially()) {
            offerEvent = composite.decodeNullableSerializableElement(descriptor, 0, TROfferEventSerializer, null)
            surveys = composite.decodeNullableSerializableElement(descriptor, 1, ListSerializer(TRSurvey.serializer()), null)
        } else {
            loop@ while(true) {
                val index = composite.decodeElementIndex(descriptor)
                if (index == CompositeDecoder.DECODE_DONE) break@loop
                when(index) {
                    // As in TROfferEventSerializer, a repeated key is decoded with the earlier
                    // value passed as previous, and the later read replaces it.
                    0 -> offerEvent = composite.decodeNullableSerializableElement(descriptor, 0, TROfferEventSerializer, offerEvent)
                    1 -> surveys = composite.decodeNullableSerializableElement(descriptor, 1, ListSerializer(TRSurvey.serializer()), surveys)
                    else -> throw SerializationException("An unknown field for index $index")
                }
            }
        }
        composite.endStructure(descriptor)
        return TROffer(offerEvent, surveys)
    }

    override fun serialize(encoder: Encoder, value: TROffer) {
        val composite = encoder.beginStructure(descriptor)
        if (composite.shouldEncodeElementDefault(descriptor, 0) || value.offerEvent != null) {
            composite.encodeNullableSerializableElement(descriptor, 0, TROfferEventSerializer, value.offerEvent)
        }
        // An empty survey list is non-null, so it is always written, as [] in JSON; only a null
        // list can be skipped.
        if (composite.shouldEncodeElementDefault(descriptor, 1) || value.surveys != null) {
            composite.encodeNullableSerializableElement(descriptor, 1, ListSerializer(TRSurvey.serializer()), value.surveys)
        }
        composite.endStructure(descriptor)
    }
}
