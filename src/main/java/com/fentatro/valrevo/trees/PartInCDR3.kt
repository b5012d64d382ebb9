package com.fentatro.valrevo.trees

import com.fentatro.core.Range
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NucleotideSequence

/** The part of the CDR3 in [range] with its [mutations] from the germline. */
data class PartInCDR3(val range: Range, val mutations: Mutations<NucleotideSequence>)
