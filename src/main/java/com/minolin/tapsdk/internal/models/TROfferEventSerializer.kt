/*
 * Maps TROfferEvent to and from a structure of eight optional, nullable elements: an id number,
 * six strings and a nested OfferEventConfiguration. On reading, a missing or null element leaves
 * its property null. On writing, a null property is skipped unless the format asks for defaults,
 * so an event with mostly null properties encodes to a short structure and decodes back to the
 * same nulls. Element index is the shared key: descriptor order, childSerializers order, the when
 * branches and the serialize calls must all agree.
 */
package com.minolin.tapsdk.internal.models

import kotlinx.serialization.ExperimentalSerializationApi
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

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object TROfferEventSerializer : GeneratedSerializer<TROfferEvent> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.minolin.tapsdk.internal.models.TROfferEvent") {
            // isOptional = true tells formats that each key may be absent, and the nullable
            // descriptors also allow an explicit null value.
            element("id", Int.serializer().nullable.descriptor, isOptional = true)
            element("event_type", String.serializer().nullable.descriptor, isOptional = true)
            element("start_time", String.serializer().nullable.descriptor, isOptional = true)
            element("end_time", String.serializer().nullable.descriptor, isOptional = true)
            element("tag", String.serializer().nullable.descriptor, isOptional = true)
            element("identifier", String.serializer().nullable.descriptor, isOptional = true)
            element("placement_type", String.serializer().nullable.descriptor, isOptional = true)
            // The nested configuration uses OfferEventConfiguration.serializer(). A null or absent
            // value gives a null property.
            element("offer_event_configuration", OfferEventConfiguration.serializer().nullable.descriptor, isOptional = true)
        }

    /**
     * The slot at position n must describe element n of the descriptor, with the same nullability.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            Int.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            OfferEventConfiguration.serializer().nullable
        )
    }

    override fun deserialize(decoder: Decoder): TROfferEvent {
        val composite = decoder.beginStructure(descriptor)
        // Every local starts at null, which is also the value kept for any element absent from the
        // input.
        var id: Int? = null
        var eventType: String? = null
        var startTime: String? = null
        var endTime: String? = null
        var tag: String? = null
        var identifier: String? = null
        var placementType: String? = null
        var offerEventConfiguration: OfferEventConfiguration? = null
        // In-order formats deliver all eight elements as indices 0 to 7, so there is no earlier
        // value and null is passed as the previous one.
        if (composite.decodeSequentially()) {
            // decodeNullableSerializableElement reads the null marker itself and calls the plain
            // Int or String serializer only for a real value, which is why non-null serializers
            // appear here while the descriptor uses nullable ones.
            id = composite.decodeNullableSerializableElement(descriptor, 0, Int.serializer(), null)
            eventType = composite.decodeNullableSerializableElement(descriptor, 1, String.serializer(), null)
            startTime = composite.decodeNullableSerializableElement(descriptor, 2, String.serializer(), null)
            endTime = composite.decodeNullableSerializableElement(descriptor, 3, String.serializer(), null)
            tag = composite.decodeNullableSerializableElement(descriptor, 4, String.serializer(), null)
            identifier = composite.decodeNullableSerializableElement(descriptor, 5, String.serializer(), null)
            placementType = composite.decodeNullableSerializableElement(descriptor, 6, String.serializer(), null)
            offerEventConfiguration = composite.decodeNullableSerializableElement(descriptor, 7, OfferEventConfiguration.serializer(), null)
        } else {
            // Keyed formats such as JSON return indices in input order and finish with
            // DECODE_DONE; a key seen twice is decoded again with the value so far passed as
            // previous, and the variable keeps the later result.
            loop@ while(true) {
                val index = composite.decodeElementIndex(descriptor)
                if (index == CompositeDecoder.DECODE_DONE) break@loop
                // An index outside 0 to 7 throws SerializationException rather than being ignored.
                when(index) {
                    0 -> id = composite.decodeNullableSerializableElement(descriptor, 0, Int.serializer(), id)
                    1 -> eventType = composite.decodeNullableSerializableElement(descriptor, 1, String.serializer(), eventType)
                    2 -> startTime = composite.decodeNullableSerializableElement(descriptor, 2, String.serializer(), startTime)
                    3 -> endTime = composite.decodeNullableSerializableElement(descriptor, 3, String.serializer(), endTime)
                    4 -> tag = composite.decodeNullableSerializableElement(descriptor, 4, String.serializer(), tag)
                    5 -> identifier = composite.decodeNullableSerializableElement(descriptor, 5, String.serializer(), identifier)
                    6 -> placementType = composite.decodeNullableSerializableElement(descriptor, 6, String.serializer(), placementType)
                    7 -> offerEventConfiguration = composite.decodeNullableSerializableElement(descriptor, 7, OfferEventConfiguration.serializer(), offerEventConfiguration)
                    else -> throw SerializationException("An unknown field for index $index")
                }
            }
        }
        // endStructure runs after all reads so the format can close the structure before the
        // result is built.
        composite.endStructure(descriptor)
        return TROfferEvent(id, eventType, startTime, endTime, tag, identifier, placementType, offerEventConfiguration)
    }

    override fun serialize(encoder: Encoder, value: TROfferEvent) {
        val composite = encoder.beginStructure(descriptor)
        // Each element is written when it is non-null or when shouldEncodeElementDefault reports
        // that the format wants defaults, for example JSON with encodeDefaults on; with id 5 and
        // every other property null, JSON without that setting outputs just {"id":5}.
        if (composite.shouldEncodeElementDefault(descriptor, 0) || value.id != null) {
            composite.encodeNullableSerializableElement(descriptor, 0, Int.serializer(), value.id)
        }
        if (composite.shouldEncodeElementDefault(descriptor, 1) || value.eventType != null) {
            composite.encodeNullableSerializableElement(descriptor, 1, String.serializer(), value.eventType)
        }
        if (composite.shouldEncodeElementDefault(descriptor, 2) || value.startTime != null) {
            composite.encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.startTime)
        }
        if (composite.shouldEncodeElementDefault(descriptor, 3) || value.endTime != null) {
            composite.encodeNullableSerializableElement(descriptor, 3, String.serializer(), value.endTime)
        }
        if (composite.shouldEncodeElementDefault(descriptor, 4) || value.tag != null) {
            composite.encodeNullableSerializableElement(descriptor, 4, String.serializer(), value.tag)
        }
        if (composite.shouldEncodeElementDefault(descriptor, 5) || value.identifier != null) {
            composite.encodeNullableSerializableElement(descriptor, 5, String.serializer(), value.identifier)
        }
        if (composite.shouldEncodeElementDefault(descriptor, 6) || value.placementType != null) {
            composite.encodeNullableSerializableElement(descriptor, 6, String.serializer(), value.placementType)
        }
        // The nested configuration follows the same rule, so a null configuration is left out
        // entirely rather than written as an empty object.
        if (composite.shouldEncodeElementDefault(descriptor, 7) || value.offerEventConfiguration != null) {
            composite.encodeNullableSerializableElement(descriptor, 7, OfferEventConfiguration.serializer(), value.offerEventConfiguration)
        }
        composite.endStructure(descriptor)
    }
}
