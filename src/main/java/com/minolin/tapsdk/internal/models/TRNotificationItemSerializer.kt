/*
 * Converts TRNotificationItem to and from a structured format with kotlinx.serialization, using
 * nine fields at indices 0 to 8. The descriptor sets the serial names and indices.
 * childSerializers, deserialize and serialize all rely on those same indices, and deserialize also
 * relies on the constructor's argument order, so a field can only be reordered or added in every
 * place together. On reading, each index that arrives sets one bit in a mask, and the object is
 * only built once all required bits are present. On writing, the three nullable fields may be left
 * out, and reading accepts their absence.
 */
package com.minolin.tapsdk.internal.models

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
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class)
object TRNotificationItemSerializer :
    GeneratedSerializer<TRNotificationItem> {
    /**
     * Elements are declared in index order, and a format sees these snake_case names rather than
     * the Kotlin property names. Only placement_tag, image_url and survey_id are marked optional,
     * which matches the bits that deserialize leaves out of its required mask.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor(
            "com.minolin.tapsdk.internal.models.TRNotificationItem"
        ) {
            element("identifier", String.serializer().descriptor, isOptional = false)
            element("title", String.serializer().descriptor, isOptional = false)
            element("body", String.serializer().descriptor, isOptional = false)
            element("command", String.serializer().descriptor, isOptional = false)
            element("scheduled_date", String.serializer().descriptor, isOptional = false)
            element("placement_tag", String.serializer().nullable.descriptor, isOptional = true)
            element("image_url", String.serializer().nullable.descriptor, isOptional = true)
            element("survey_id", String.serializer().nullable.descriptor, isOptional = true)
            element("allow_in_app", Boolean.serializer().descriptor, isOptional = false)
        }

    /**
     * Entry i must be the serializer for descriptor element i; only indices 5 to 7 are nullable.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            String.serializer(), String.serializer(), String.serializer(), String.serializer(),
            String.serializer(), String.serializer().nullable, String.serializer().nullable,
            String.serializer().nullable, Boolean.serializer()
        )
    }

    override fun deserialize(decoder: Decoder): TRNotificationItem {
        var identifier: String? = null
        var title: String? = null
        var body: String? = null
        var command: String? = null
        var scheduledDate: String? = null
        var placementTag: String? = null
        var imageUrl: String? = null
        var surveyId: String? = null
        var allowInApp: Boolean? = null
        // Bit i is set once element i has been read; the mask is later checked against the
        // required bits.
        var seen = 0

        decoder.decodeStructure(descriptor) {
            // A format returns true here only when it promises every element in index order. In
            // that case all nine are read directly, and 511 (0x1FF) marks all nine bits as seen.
            if (decodeSequentially()) {
                identifier = decodeStringElement(descriptor, 0)
                title = decodeStringElement(descriptor, 1)
                body = decodeStringElement(descriptor, 2)
                command = decodeStringElement(descriptor, 3)
                scheduledDate = decodeStringElement(descriptor, 4)
                placementTag =
                    decodeNullableSerializableElement(descriptor, 5, String.serializer(), null)
                imageUrl = decodeNullableSerializableElement(descriptor, 6, String.serializer(), null)
                surveyId = decodeNullableSerializableElement(descriptor, 7, String.serializer(), null)
                allowInApp = decodeBooleanElement(descriptor, 8)
                seen = 511
            } else {
                while (true) {
                    // Elements can arrive in any order or be missing; the loop reads indices until
                    // DECODE_DONE, and an index outside 0 to 8 throws.
                    val idx = decodeElementIndex(descriptor)
                    if (idx == CompositeDecoder.DECODE_DONE) break
                    when (idx) {
                        0 -> identifier = decodeStringElement(descriptor, 0)
                        1 -> title = decodeStringElement(descriptor, 1)
                        2 -> body = decodeStringElement(descriptor, 2)
                        3 -> command = decodeStringElement(descriptor, 3)
                        4 -> scheduledDate = decodeStringElement(descriptor, 4)
                        // The value read so far is passed back as the previous value, so if a key
                        // repeats, the format receives the earlier value.
                        5 -> placementTag =
                            decodeNullableSerializableElement(descriptor, 5, String.serializer(), placementTag)

                        6 -> imageUrl =
                            decodeNullableSerializableElement(descriptor, 6, String.serializer(), imageUrl)

                        7 -> surveyId =
                            decodeNullableSerializableElement(descriptor, 7, String.serializer(), surveyId)

                        8 -> allowInApp = decodeBooleanElement(descriptor, 8)
                        else -> throw SerializationException("An unknown field for index $idx")
                    }
                    // For example, after identifier (index 0) and allow_in_app (index 8) have been
                    // read, the mask is 1 + 256 = 0x101.
                    seen = seen or (1 shl idx)
                }
            }
        }
        // identifier, title, body, command, scheduled_date and allow_in_app are required
        if ((seen and 0x11F) != 0x11F) {
            // 0x11F is bits 0 to 4 plus bit 8 (1+2+4+8+16+256 = 287). If command is missing, bit 3
            // is clear, the masked value is 0x117, and the exception lists the missing names taken
            // from the descriptor.
            throwMissingFieldException(seen, 0x11F, descriptor)
        }
        // The !! assertions cannot fail here, because the mask check above proved that every
        // non-null field was assigned.
        return TRNotificationItem(
            identifier!!,
            title!!,
            body!!,
            command!!,
            scheduledDate!!,
            placementTag,
            imageUrl,
            surveyId,
            allowInApp!!
        )
    }

    /**
     * Writes elements in index order. Required fields are always written, while nullable ones
     * follow the rule below.
     */
    override fun serialize(encoder: Encoder, value: TRNotificationItem) {
        encoder.encodeStructure(descriptor) {
            encodeStringElement(descriptor, 0, value.identifier)
            encodeStringElement(descriptor, 1, value.title)
            encodeStringElement(descriptor, 2, value.body)
            encodeStringElement(descriptor, 3, value.command)
            encodeStringElement(descriptor, 4, value.scheduledDate)
            // A null field is skipped unless the format asks for default values to be encoded, in
            // which case an explicit null is written.
            if (shouldEncodeElementDefault(descriptor, 5) || value.placementTag != null)
                encodeNullableSerializableElement(
                    descriptor,
                    5,
                    String.serializer(),
                    value.placementTag
                )
            if (shouldEncodeElementDefault(descriptor, 6) || value.imageUrl != null)
                encodeNullableSerializableElement(descriptor, 6, String.serializer(), value.imageUrl)
            if (shouldEncodeElementDefault(descriptor, 7) || value.surveyId != null)
                encodeNullableSerializableElement(descriptor, 7, String.serializer(), value.surveyId)
            // allow_in_app is always written, because reading requires its bit.
            encodeBooleanElement(descriptor, 8, value.allowInApp)
        }
    }
}
