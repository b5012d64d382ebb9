/*
 * Groups a tag name and fourteen mutable long counters with the codecs for sequence types. The
 * nested TagValueSerializer classes turn alphabets, sequences, qualities, sequence-with-quality
 * pairs and SequenceMatcher sets into binary form through MicDataOutput, and read them back
 * through MicDataInput. Composite values write their parts with writeObject and read them with
 * readObject in the same order. The Jackson classes store nucleotide sequences, amino-acid
 * sequences and qualities as JSON strings.
 */
package com.fentatro.core.sequence

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.SequenceMatcher
import com.fentatro.search.TagValueSerializer
import java.io.ByteArrayInputStream
import java.io.IOException

class IO(@JvmField val tagName: String) {
    @JvmField
    var firstCount: Long = 0
    @JvmField
    var secondCount: Long = 0
    @JvmField
    var thirdCount: Long = 0
    @JvmField
    var fourthCount: Long = 0
    @JvmField
    var fifthCount: Long = 0
    @JvmField
    var sixthCount: Long = 0
    @JvmField
    var seventhCount: Long = 0
    @JvmField
    var eighthCount: Long = 0
    @JvmField
    var ninthCount: Long = 0
    @JvmField
    var tenthCount: Long = 0
    @JvmField
    var eleventhCount: Long = 0
    @JvmField
    var twelfthCount: Long = 0
    @JvmField
    var thirteenthCount: Long = 0

    /** Tag values that found their sequence with quality (counted by search.QualityAttacher). */
    @JvmField
    var matchedCount: Long = 0

    /**
     * Stores a SequenceMatcher as the byte array from its toBytes, written with writeObject, and
     * length-prefixed.
     */
    class ShortSequenceSetSerializer : TagValueSerializer {
        override fun isLengthPrefixed(): Boolean {
            return true
        }

        override fun isNullable(): Boolean {
            return false
        }

        /**
         * Parses the byte array back through SequenceMatcher.read over an in-memory stream.
         */
        private fun readSequenceSet(input: MicDataInput): SequenceMatcher {
            val bytes = input.readObject(ByteArray::class.java)
            try {
                return SequenceMatcher.read(ByteArrayInputStream(bytes))
            } catch (e: IOException) {
                // Wraps the checked IOException in an unchecked exception, because read cannot
                // declare it.
                throw RuntimeException(e)
            }
        }

        override fun read(input: MicDataInput): Any {
            return readSequenceSet(input)
        }

        override fun write(output: MicDataOutput, value: Any) {
            val sequenceSet = value as SequenceMatcher
            output.writeObject(sequenceSet.toBytes())
        }
    }

    /**
     * Encodes an alphabet as a single id byte, so the width is fixed and no length prefix is
     * needed.
     */
    class AlphabetSerializer : TagValueSerializer {
        override fun isLengthPrefixed(): Boolean {
            return false
        }

        override fun isNullable(): Boolean {
            return false
        }

        override fun read(input: MicDataInput): Any {
            return Alphabets.byId(input.readByte())
        }

        override fun write(output: MicDataOutput, value: Any) {
            // The id is widened to Int for writeByte and read back as a byte, so only ids that fit
            // in one byte come back unchanged through Alphabets.byId.
            output.writeByte((value as Alphabet<*>).id.toInt())
        }
    }

    class SequenceSerializer : TagValueSerializer {
        override fun isLengthPrefixed(): Boolean {
            return true
        }

        override fun isNullable(): Boolean {
            return false
        }

        /**
         * Reads the alphabet first and then the raw bytes, the same order that write uses.
         */
        override fun read(input: MicDataInput): Any {
            val alphabet: Alphabet<*> = input.readObject(Alphabet::class.java) as Alphabet<*>
            val bytes = input.readObject(ByteArray::class.java)!!
            // The alphabet's builder takes the raw bytes, and createAndDestroy builds the sequence
            // and ends that builder's use.
            return alphabet.createBuilder().append(bytes).createAndDestroy()
        }

        override fun write(output: MicDataOutput, value: Any) {
            val sequence = value as Sequence<*>
            output.writeObject(sequence.alphabet)
            output.writeObject(sequence.asArray())
        }
    }

    class SequenceQualitySerializer : TagValueSerializer {
        override fun isLengthPrefixed(): Boolean {
            return true
        }

        override fun isNullable(): Boolean {
            return false
        }

        override fun read(input: MicDataInput): Any {
            // A quality is stored as nothing more than its raw data array.
            return SequenceQuality(input.readObject(ByteArray::class.java)!!)
        }

        override fun write(output: MicDataOutput, value: Any) {
            output.writeObject((value as SequenceQuality).data)
        }
    }

    class NSequenceWithQualitySerializer : TagValueSerializer {
        override fun isLengthPrefixed(): Boolean {
            return true
        }

        override fun isNullable(): Boolean {
            return false
        }

        /**
         * Reads the sequence and then the quality, in the order write emits them. Each part goes
         * through readObject, not through inline byte handling.
         */
        override fun read(input: MicDataInput): Any {
            val seq = input.readObject(NucleotideSequence::class.java)
            val q = input.readObject(SequenceQuality::class.java)
            return NSequenceWithQuality(seq, q)
        }

        override fun write(output: MicDataOutput, value: Any) {
            val withQuality = value as NSequenceWithQuality
            output.writeObject(withQuality.sequence)
            output.writeObject(withQuality.quality)
        }
    }

    /**
     * This pair and the two that follow write a value as the JSON string from its toString, and
     * rebuild it by passing that string to the type's String constructor.
     */
    class NSeqSerializer : JsonSerializer<Any>() {
        override fun serialize(value: Any, gen: JsonGenerator, serializers: SerializerProvider) {
            gen.writeString((value as NucleotideSequence).toString())
        }
    }

    class NSeqDeserializer : JsonDeserializer<Any>() {
        override fun deserialize(p: JsonParser, ctx: DeserializationContext): Any {
            return NucleotideSequence(p.readValueAs(String::class.java))
        }
    }

    class AASeqSerializer : JsonSerializer<Any>() {
        override fun serialize(value: Any, gen: JsonGenerator, serializers: SerializerProvider) {
            gen.writeString((value as AminoAcidSequence).toString())
        }
    }

    class AASeqDeserializer : JsonDeserializer<Any>() {
        override fun deserialize(p: JsonParser, ctx: DeserializationContext): Any {
            return AminoAcidSequence(p.readValueAs(String::class.java))
        }
    }

    class SQSeqSerializer : JsonSerializer<Any>() {
        override fun serialize(value: Any, gen: JsonGenerator, serializers: SerializerProvider) {
            gen.writeString((value as SequenceQuality).toString())
        }
    }

    class SQSeqDeserializer : JsonDeserializer<Any>() {
        override fun deserialize(p: JsonParser, ctx: DeserializationContext): Any {
            return SequenceQuality(p.readValueAs(String::class.java))
        }
    }
}
