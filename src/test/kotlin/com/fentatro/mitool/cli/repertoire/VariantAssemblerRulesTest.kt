package com.fentatro.mitool.cli.repertoire

import com.fentatro.core.Range
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.SequenceQuality
import com.fentatro.mitool.repertoire.container.AlignedFragment
import com.fentatro.mitool.repertoire.container.Parent
import com.fentatro.mitool.tag.TagTuple
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.search.Alignment
import com.fentatro.search.VariantAssembler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class VariantAssemblerRulesTest {
    private val parent = Parent("p1", NucleotideSequence("ACGTACGTACGT"))

    /** A read of the whole parent with [mutations] (text form), every position at quality [q]. */
    private fun fragment(mutations: String, q: Int, lowAt: Int? = null): AlignedFragment {
        val muts = Mutations.decode(NucleotideSequence.ALPHABET, mutations)
        val seq = muts.mutate(parent.seq)
        val quality = ByteArray(seq.size()) { if (it == lowAt) 10 else q.toByte() }
        val alignment = Alignment(parent.seq, muts, Range(0, 12), Range(0, seq.size()), 0f)
        return AlignedFragment(parent.id, alignment, NSequenceWithQuality(seq, SequenceQuality(quality)), TagTuple(), 1)
    }

    private fun assemble(minQuality: Int, minReads: Int) =
        VariantAssembler(listOf(parent), minQuality, minReads, VariantAssembler.fromSchema(TagsInfo(0, emptyList())))
            .apply {
                repeat(3) { add(fragment("", 30)) }          // wild type, 3 reads
                add(fragment("SA0T", 30))                    // 1 read: below minVariantReads
                repeat(2) { add(fragment("SC1G", 10)) }      // 2 reads, all at Q10: below minVariantQuality
                add(fragment("SG2A", 30, lowAt = 5))         // Q10 at one position in one read, Q30 in the other
                add(fragment("SG2A", 30))
            }
            .assemble()

    @Test
    fun gatesDropLowQualityAndRareVariantsAndCountWhatTheyDrop() {
        val t = assemble(20, 2)
        assertEquals(8, t.totalReads)
        assertEquals(listOf("" to 3L, "SG2A" to 2L), t.variants.map { it.ntMutations.encode() to it.readCount })
        assertEquals(2, t.qualityFilteredReads)
        assertEquals(1, t.qualityFilteredVariants)
        assertEquals(1, t.readsFilteredByCount)
        assertEquals(1, t.variantsFilteredByCount)
        // per-position maximum over the reads of a variant
        assertEquals(30, t.variants[1].ntSeq.quality.minValue().toInt())
        assertEquals(null, t.variants[0].moleculeCount)

        val off = assemble(-1, -1)
        assertEquals(4, off.variants.size)
        assertEquals(0, off.qualityFilteredReads + off.readsFilteredByCount)
    }
}
