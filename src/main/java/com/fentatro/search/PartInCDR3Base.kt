package com.fentatro.search

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.trees.PartInCDR3
import io.lorvivel.core.GeneFeature
import java.util.SortedMap

/** The mutations of a tree node: per gene feature, and those of its part of the CDR3. */
abstract class PartInCDR3Base(
    val partInCDR3: PartInCDR3,
    val mutationsByFeature: SortedMap<GeneFeature, Mutations<NucleotideSequence>>
) {
    /** All the mutations as one list. */
    abstract fun allMutations(): Mutations<NucleotideSequence>
}
