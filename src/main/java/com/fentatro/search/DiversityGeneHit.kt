package com.fentatro.search

import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.basictypes.VDJCHit
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.VDJCGene

/** A D gene aligned between V and J on one read. */
class DiversityGeneHit(private val g: VDJCGene, private val al: Alignment<NucleotideSequence>) :
    GeneAlignmentHit<NucleotideSequence, VDJCGene> {
    override fun getGene() = g

    override fun getAlignment() = al

    companion object {
        /** The hits on one read as VDJC hits of [feature], best first. */
        @JvmStatic
        fun create(genes: List<VDJCGene>, feature: GeneFeature?, hits: List<DiversityGeneHit>): Array<VDJCHit> =
            buildHits(genes, feature, arrayOf(hits.toTypedArray()))

        /**
         * Hits on each read (the outer array) joined into one VDJC hit a gene, holding its
         * alignment on each read (null where it has none); best first, ties in the order of [genes].
         */
        @JvmStatic
        fun buildHits(genes: List<VDJCGene>, feature: GeneFeature?, hitsPerTarget: Array<Array<DiversityGeneHit>>): Array<VDJCHit> {
            val byGene = LinkedHashMap<VDJCGene, Array<Alignment<NucleotideSequence>?>>()
            for ((target, hits) in hitsPerTarget.withIndex())
                for (hit in hits)
                    byGene.getOrPut(hit.gene) { arrayOfNulls(hitsPerTarget.size) }[target] = hit.alignment
            return byGene.entries
                .sortedBy { genes.indexOf(it.key) }
                .map { VDJCHit(it.key, it.value, checkNotNull(feature)) }
                .sorted()
                .toTypedArray()
        }
    }
}
