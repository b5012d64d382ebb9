package com.fentatro.search

import cc.redberry.primitives.Filter
import com.fentatro.core.alignment.kaligner1.KAligner
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.vdjaligners.DAlignerParameters
import io.lorvivel.core.Chains
import io.lorvivel.core.VDJCGene
import kotlin.math.ceil

/**
 * Aligns the D genes on the part of a read between V and J, each gene free to start and end
 * anywhere inside (as the read part). Only genes of the given chains are tried (all for no chains).
 */
class DiversityAligner(parameters: DAlignerParameters, genes: List<VDJCGene>) {
    // scores are whole numbers, so the float minimum rounded up keeps the same hits
    private val aligner = KAligner(parameters.scoring, true, true, ceil(parameters.absoluteMinScore).toInt(),
        parameters.relativeMinScore, parameters.maxHits).apply {
        for (gene in genes) gene.getFeature(parameters.geneFeatureToAlign)?.let { addGene(it, gene) }
    }

    fun align(sequence: NucleotideSequence, chains: Chains, from: Int, to: Int): List<DiversityGeneHit> {
        val mask = if (chains.isEmpty) null else aligner.mask(Filter<VDJCGene> { it.chains.intersects(chains) })
        return aligner.alignWithMask(sequence, from, to, mask).hits.map { DiversityGeneHit(it.gene, it.alignment) }
    }
}
