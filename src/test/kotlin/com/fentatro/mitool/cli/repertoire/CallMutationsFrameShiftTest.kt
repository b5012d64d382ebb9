package com.fentatro.mitool.cli.repertoire

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.repertoire.CallMutationsParams
import com.fentatro.mitool.repertoire.FrameShiftMode
import com.fentatro.mitool.repertoire.container.Parent
import com.fentatro.mitool.repertoire.container.Variant
import com.fentatro.search.VariantAaTranslator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CallMutationsFrameShiftTest {
    // M A K D L F
    private val parent = Parent("p1", NucleotideSequence("ATGGCCAAAGATCTGTTT"))

    private fun variant(key: String, mutations: String): Variant {
        val muts = Mutations.decode(NucleotideSequence.ALPHABET, mutations)
        return Variant(key, parent.id, NSequenceWithQuality(muts.mutate(parent.seq)), muts, 5, null)
    }

    // in frame: A2S; off frame: the deleted G shifts every codon after it
    private val variants = listOf(variant("a", "SG3T"), variant("b", "DG3"))

    private fun frameShifted(params: CallMutationsParams): Map<String, Boolean> =
        VariantAaTranslator(listOf(parent), params).buildAaVariants(variants, null).variants
            .associate { v -> v.variantKey to v.frameShift.also { if (it) assertNull(v.aaVariantKey) else assertNotNull(v.aaVariantKey) } }

    @Test
    fun offFrameVariantsAreFrameShiftedByLengthOrByAaMismatchesOverTheThreshold() {
        assertEquals(mapOf("a" to false, "b" to true), frameShifted(CallMutationsParams(frameShiftMode = FrameShiftMode.TRIPLET)))
        assertEquals(mapOf("a" to false, "b" to false),
            frameShifted(CallMutationsParams(frameShiftMode = FrameShiftMode.AA_MISMATCH, frameShiftAaThreshold = 10)))
        assertEquals(mapOf("a" to false, "b" to true),
            frameShifted(CallMutationsParams(frameShiftMode = FrameShiftMode.AA_MISMATCH, frameShiftAaThreshold = 1)))
    }
}
