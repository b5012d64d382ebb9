/*
 * Ties a clone and its nucleotide mutations to a flag and a cluster identity, and splits the
 * mutations into ordered groups once, at construction. ClusterIdentity (CDR3 length plus
 * complementary gene name) and MutationGroup (a list of mutation codes) compare by value, so both
 * work as hash keys.
 */
package com.fentatro.search

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.basictypes.Clone
import io.lorvivel.core.GeneVariantName

class CloneMutationGroups(clone: Clone, mutations: Mutations<NucleotideSequence>, flag: Boolean, identity: ClusterIdentity) {
    val clone: Clone
    val mutations: Mutations<NucleotideSequence>
    val flag: Boolean
    val identity: ClusterIdentity
    /**
     * The order follows the order of the mutations, as produced by splitIntoGroups.
     */
    val groups: LinkedHashSet<MutationGroup>

    init {
        this.clone = clone
        this.mutations = mutations
        this.flag = flag
        this.identity = identity
        groups = MutationGroup.splitIntoGroups(mutations)
    }

    class ClusterIdentity(cDR3Length: Int, complimentaryGeneName: GeneVariantName) {
        val CDR3Length: Int
        val complimentaryGeneName: GeneVariantName

        init {
            this.CDR3Length = cDR3Length
            this.complimentaryGeneName = complimentaryGeneName
        }

        override fun toString(): String {
            return "ClusterIdentity(CDR3Length=$CDR3Length, complimentaryGeneName=$complimentaryGeneName)"
        }

        override fun hashCode(): Int {
            var result: Int = CDR3Length
            result = 31 * result + complimentaryGeneName.hashCode()
            return result
        }

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o !is ClusterIdentity) return false
            if (CDR3Length != o.CDR3Length) return false
            if (complimentaryGeneName != o.complimentaryGeneName) return false
            return true
        }
    }

    class MutationGroup(mutations: List<Int>) {
        val mutations: List<Int>

        init {
            this.mutations = mutations
        }

        override fun toString(): String {
            // Wraps the codes in a new Mutations object so the text uses its encoding.
            return Mutations(NucleotideSequence.ALPHABET, *mutations.toIntArray()).encode()
        }

        override fun hashCode(): Int {
            return mutations.hashCode()
        }

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o !is MutationGroup) return false
            if (mutations != o.mutations) return false
            return true
        }

        companion object {
            fun splitIntoGroups(mutations: Mutations<NucleotideSequence>): LinkedHashSet<MutationGroup> {
                // Because prevPosition starts at -1, a first mutation at a non-negative position
                // always opens a group before groups.last() is used. No mutations yields an empty
                // set.
                var prevPosition = -1
                var wasDeletion = false
                val groups = ArrayList<MutableList<Int>>()
                // Mutations at the same position and runs of adjacent deletions end up in one group
                for (mutation in mutations.asRange()) {
                    // A new group opens unless this mutation sits at the previous one's position
                    // or extends a run of deletions by one position. Deletions at 5, 6 and 7
                    // followed by a substitution at 9 give two groups. A deletion at 5 followed by
                    // a substitution at 6 also gives two. A substitution and an insertion both at
                    // 5 give one.
                    if (!wasDeletion || !MutationCodes.isDeletion(mutation) || MutationCodes.position(mutation) != prevPosition + 1) if (prevPosition != MutationCodes.position(mutation)) groups.add(
                        ArrayList())
                    prevPosition = MutationCodes.position(mutation)
                    wasDeletion = MutationCodes.isDeletion(mutation)
                    groups.last().add(mutation)
                }
                return LinkedHashSet<MutationGroup>(
                    groups.map { MutationGroup(it) },
                )
            }
        }
    }
}
