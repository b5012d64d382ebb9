package com.fentatro.mitool.tag

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.SequenceQuality
import com.fentatro.search.LongTagValue
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.NucleotideTagValue
import com.fentatro.search.SequenceQualityTagValue
import com.fentatro.search.StringTagValue
import com.fentatro.search.TagValue
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class TagValuesTest {
    private fun roundTrip(values: List<Any>, readAs: (Any) -> Class<*>): List<Any?> {
        val bytes = ByteArrayOutputStream()
        MicDataOutput(DataOutputStream(bytes)).use { out -> values.forEach { out.writeObject(it) } }
        return MicDataInput(DataInputStream(ByteArrayInputStream(bytes.toByteArray()))).use { input ->
            values.map { input.readObject(readAs(it)) }
        }
    }

    private val nsq = NSequenceWithQuality(NucleotideSequence("ACGTN"), SequenceQuality("II#5I"))
    private val values: List<TagValue> = listOf(
        SequenceQualityTagValue(nsq),
        NucleotideTagValue(NucleotideSequence("GATTACA")),
        StringTagValue("sample-1"),
        LongTagValue(-42)
    )

    @Test
    fun eachTagValueReadsBackEqualAsItsClassOrAsTagValue() {
        assertEquals(values, roundTrip(values) { it.javaClass })
        assertEquals(values, roundTrip(values) { TagValue::class.java })
    }

    @Test
    fun tagTupleReadsBackEqual() {
        val tuple = TagTuple(*values.toTypedArray())
        assertEquals(listOf(tuple, TagTuple()), roundTrip(listOf(tuple, TagTuple())) { TagTuple::class.java })
    }

    @Test
    fun tagTuplesAreEqualWhenTheirValuesAre() {
        val a = TagTuple(StringTagValue("x"), LongTagValue(1))
        val b = TagTuple(*arrayOf<TagValue>(StringTagValue("x"), LongTagValue(1)))
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())
        assertEquals(a, a.copy())
        assertNotEquals(a, TagTuple(StringTagValue("x"), LongTagValue(2)))
        assertNotEquals(a, TagTuple(LongTagValue(1), StringTagValue("x")))
        // a value with quality differs from its sequence alone
        assertNotEquals(TagTuple(SequenceQualityTagValue(nsq)), TagTuple(NucleotideTagValue(nsq.sequence)))
    }

    @Test
    fun tagTupleValueOfATagIsAtItsIndex() {
        val tuple = TagTuple(StringTagValue("s"), LongTagValue(5))
        assertEquals(LongTagValue(5), tuple[TagInfo(TagType.Technical, TagValueType.NonSequence, "N", 1)])
    }

    @Test
    fun valuesOfOneClassAreOrderedByTheirContent() {
        assertTrue(LongTagValue(-3) < LongTagValue(2))
        assertTrue(StringTagValue("B") < StringTagValue("a"))
        // sequences by letter codes (A, G, C, T), a prefix first
        assertTrue(NucleotideTagValue(NucleotideSequence("AG")) < NucleotideTagValue(NucleotideSequence("AC")))
        assertTrue(NucleotideTagValue(NucleotideSequence("AC")) < NucleotideTagValue(NucleotideSequence("ACA")))
        assertFailsWith<ClassCastException> { LongTagValue(1).compareTo(StringTagValue("1")) }
    }

    @Test
    fun keyOfASequenceWithQualityIsItsSequence() {
        assertEquals(NucleotideTagValue(nsq.sequence), SequenceQualityTagValue(nsq).key())
        values.drop(1).forEach { assertEquals(it, it.key()) }
    }
}
