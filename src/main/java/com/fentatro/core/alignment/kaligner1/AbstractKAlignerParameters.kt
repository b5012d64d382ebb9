package com.fentatro.core.alignment.kaligner1

import com.fentatro.core.alignment.AlignmentScoring
import com.fentatro.core.alignment.batch.BatchAlignerWithBaseParameters
import com.fentatro.core.sequence.NucleotideSequence

/** Parameters of a gene aligner: its scoring and a copy to adjust the thresholds on. */
interface AbstractKAlignerParameters : BatchAlignerWithBaseParameters {
    val scoring: AlignmentScoring<NucleotideSequence>

    fun clone(): AbstractKAlignerParameters
}
