package com.fentatro.valrevo.trees

import com.fentatro.valrevo.basictypes.Clone
import com.fentatro.valrevo.util.VJPair
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneType
import io.lorvivel.core.VDJCGeneId

/** The V and J genes and the CDR3 length that the clones of one tree share. */
data class VJBase(val geneIds: VJPair<VDJCGeneId>, val CDR3length: Int) : Comparable<VJBase> {
    override fun compareTo(other: VJBase): Int =
        compareValuesBy(this, other, { it.geneIds.v }, { it.geneIds.j }, { it.CDR3length })

    companion object {
        /** The base of [geneIds] with the CDR3 length of [root], which must have a CDR3. */
        @JvmStatic
        fun create(root: Clone, geneIds: VJPair<VDJCGeneId>): VJBase =
            VJBase(geneIds, checkNotNull(root.getFeatureSequence(GeneFeature.CDR3)) { "No CDR3 in $root" }.size())

        /**
         * The pairs of best V and J genes the clones have, the pair with the biggest read count
         * first; clones lacking a V or J hit give none.
         */
        @JvmStatic
        fun candidateVJPairs(clones: List<Clone>): List<VJPair<VDJCGeneId>> = clones
            .mapNotNull { clone ->
                val v = clone.getBestHit(GeneType.Variable) ?: return@mapNotNull null
                val j = clone.getBestHit(GeneType.Joining) ?: return@mapNotNull null
                VJPair(v.gene.id, j.gene.id) to clone.count
            }
            .groupBy({ it.first }, { it.second })
            .entries
            .sortedByDescending { it.value.sum() }
            .map { it.key }
    }
}
