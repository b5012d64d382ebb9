package com.fentatro.core.alignment.batch

import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.search.GeneAligner
import io.lorvivel.core.VDJCGene

/** Parameters that build the aligner of a batch of genes. */
interface BatchAlignerWithBaseParameters {
    /** A new aligner with no genes yet. */
    fun createAligner(): GeneAligner<NucleotideSequence, VDJCGene, *>
}
