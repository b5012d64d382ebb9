package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NucleotideSequence

/**
 * The mutations [difference] turning the variant given by [base] mutations of [sequence] into
 * another variant, within [range] of [sequence].
 */
class MutationsDifference(
    val sequence: NucleotideSequence,
    val base: Mutations<NucleotideSequence>,
    val range: Range,
    val difference: Mutations<NucleotideSequence>
)
