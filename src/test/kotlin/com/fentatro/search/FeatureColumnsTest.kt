package com.fentatro.search

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.SequenceQuality
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.valrevo.basictypes.Clone
import com.fentatro.valrevo.basictypes.tag.TagCount
import com.fentatro.valrevo.export.ParametersFactory
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneFeatures
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FeatureColumnsTest {
    private val cdr3 = NSequenceWithQuality(NucleotideSequence("TGTGCCTGG"), SequenceQuality("II+IIIIII"))
    private val clone = CloneRecord(
        Clone(arrayOf(cdr3), emptyMap(), TagCount.EMPTY, 10.0, 1, null, mapOf(GeneFeature.CDR3 to cdr3))
    )

    private fun calc(blank: Boolean) = TagsInfo(0, emptyList()).let { CalcContext(it, ExportParameters(listOf(it)), blank) }

    @Test
    fun `sequence, quality and amino-acid length of an assembled feature`() {
        assertEquals("TGTGCCTGG", FeatureSequenceColumn(calc(false), clone, GeneFeature.CDR3, null))
        assertEquals("10", FeatureQualityColumn(calc(false), clone, GeneFeature.CDR3))
        assertEquals("3", AminoAcidLengthColumn(calc(false), clone, GeneFeatures(GeneFeature.CDR3), null))
    }

    @Test
    fun `missing feature or germline gives the context's markers`() {
        assertEquals("region_not_covered", FeatureSequenceColumn(calc(false), clone, GeneFeature.FR3, null))
        assertEquals("", FeatureSequenceColumn(calc(true), clone, GeneFeature.FR3, null))
        assertEquals("no_gene", FeatureSequenceColumn(calc(false), clone, GeneFeature.CDR3, ParametersFactory.Base.germline))
        // mutations need the germline: uncovered marker, "-" when blank
        assertEquals("-", FeaturesMutationCountColumn(calc(true), clone, GeneFeatures(GeneFeature.CDR3), null))
    }
}
