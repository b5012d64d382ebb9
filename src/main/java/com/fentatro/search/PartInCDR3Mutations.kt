/*
 * Holds nucleotide mutations grouped by gene feature together with a CDR3 part, can flatten both
 * into one mutation list, and bases equality and hashing on both.
 */
package com.fentatro.search

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.trees.PartInCDR3
import io.lorvivel.core.GeneFeature

/**
 * The feature map is copied into a sorted map, so iteration follows GeneFeature ordering
 * regardless of the input map's order.
 */
class PartInCDR3Mutations(
    mutations: Map<GeneFeature, Mutations<NucleotideSequence>>,
    partInCDR3: PartInCDR3
) : PartInCDR3Base(partInCDR3, mutations.toSortedMap()) {
    override fun allMutations(): Mutations<NucleotideSequence> {
        // Feature mutations come first in key order, followed by the CDR3 part's mutations, all
        // concatenated into one nucleotide Mutations.
        val mutations = mutationsByFeature.values.asSequence().flatMap { it.asMutationSequence() } + partInCDR3.mutations.asMutationSequence()
        return mutations.asMutations(NucleotideSequence.ALPHABET)
    }

    /**
     * Two instances compare equal when their feature mutations and CDR3 part are equal, and hashCode agrees.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as PartInCDR3Mutations
        if (mutationsByFeature != other.mutationsByFeature) return false
        return partInCDR3 == other.partInCDR3
    }

    override fun hashCode(): Int {
        var result = mutationsByFeature.hashCode()
        result = 31 * result + partInCDR3.hashCode()
        return result
    }
}
