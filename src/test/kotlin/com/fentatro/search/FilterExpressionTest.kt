package com.fentatro.search

import com.fentatro.app.ValidationException
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.mitool.MiToolParamsSpec
import com.fentatro.mitool.MiToolStepParams
import com.fentatro.mitool.container.MicHeader
import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagTuple
import com.fentatro.mitool.tag.TagType
import com.fentatro.mitool.tag.TagValueType
import com.fentatro.mitool.tag.TagsInfo
import org.antlr.v4.runtime.CharStreams
import org.antlr.v4.runtime.CommonTokenStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FilterExpressionTest {
    private fun parse(expression: String): MicFilter =
        SearchResultFilterParser(CommonTokenStream(SearchResultFilterLexer(CharStreams.fromString(expression))))
            .expression().result

    private val header = MicHeader(
        MiToolParamsSpec("test"),
        TagsInfo(
            0,
            TagInfo(TagType.Cell, TagValueType.SequenceAndQuality, "CELL", 0),
            TagInfo(TagType.Molecule, TagValueType.SequenceAndQuality, "UMI", 1)
        ),
        MiToolStepParams()
    )

    private fun record(cell: String, umi: String) = MicRecord(
        TagTuple(SequenceQualityTagValue(NSequenceWithQuality(cell)), SequenceQualityTagValue(NSequenceWithQuality(umi)))
    )

    @Test
    fun buildsAndEvaluatesLogicAndTagComparisons() {
        // & binds tighter than |, ! tighter than &
        assertEquals(
            MicFilter.MicFilters.Or(
                MicFilter.MicFilters.And(
                    MicFilter.MicFilters.Not(
                        MicFilter.MicFilters.SequencesEqual(
                            SequenceExtractor2.Extractors.TagSequence("CELL"),
                            SequenceExtractor2.Extractors.ConstantSequence("AC")
                        )
                    ),
                    MicFilter.MicFilters.SequencesEqual(
                        SequenceExtractor2.Extractors.Subsequence(SequenceExtractor2.Extractors.TagSequence("UMI"), 0, 2),
                        SequenceExtractor2.Extractors.TagSequence("CELL")
                    )
                ),
                MicFilter.MicFilters.SequencesEqual(
                    SequenceExtractor2.Extractors.TagSequence("UMI"),
                    SequenceExtractor2.Extractors.ConstantSequence("")
                )
            ),
            parse("!@CELL=\"AC\" & @UMI[0:2]=@CELL | @UMI=\"\"")
        )

        val filter = parse("@CELL~\"ACNN\" & (@UMI[-3:-1]=\"GT\" | @UMI != \"TTTT\")").createPredicate(header)
        assertTrue(filter(record("ACGT", "AAGT")))
        assertTrue(filter(record("ACTT", "CCCC")))
        assertFalse(filter(record("ACTT", "TTTT")))
        // the motif fits the whole tag, so a longer tag does not match
        assertFalse(filter(record("ACGTA", "AAGT")))
        assertFalse(filter(record("TCGT", "AAGT")))
    }

    @Test
    fun syntaxErrorsFailWithValidationException() {
        assertThrows<ValidationException> { parse("@CELL=\"ACGT\" &") }
        assertThrows<ValidationException> { parse("(@CELL=\"ACGT\"") }
        assertThrows<ValidationException> { parse("@CELL=\"ACGX\"") }
        assertThrows<ValidationException> { parse("@CELL~@UMI") }
    }
}
