/*
 * Scoring settings that each build an AlignmentScoring for a given alphabet.
 */
package com.fentatro.mitool.search

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fentatro.core.alignment.AlignmentScoring
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.Sequence

/**
 * The subtype is deduced from the fields present, e.g. matrix selects NamedMatrixScoring.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
sealed interface ScoringDefinition {
    fun <S : Sequence<S>> createScoring(alphabet: Alphabet<S>): AlignmentScoring<S>
}
