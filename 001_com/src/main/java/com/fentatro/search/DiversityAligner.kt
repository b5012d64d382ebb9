package com.fentatro.search

import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.vdjaligners.DAlignerParameters
import io.lorvivel.core.Chains
import io.lorvivel.core.VDJCGene

/**
 * Aligns the D genes on the part of a read between V and J, each gene free to start and end
 * anywhere inside (as the read part). Only genes of the given chains are tried (all for no chains).
 */
class DiversityAligner(private val parameters: DAlignerParameters, private val genes: List<VDJCGene>) {
    private val sequences = genes.map { it.getFeature(parameters.geneFeatureToAlign) }

    fun align(sequence: NucleotideSequence, chains: Chains, from: Int, to: Int): List<DiversityGeneHit> {
        val scoring = parameters.scoring
        val hits = ArrayList<DiversityGeneHit>()
        for ((i, gene) in genes.withIndex()) {
            val geneSequence = sequences[i] ?: continue
            if (!chains.isEmpty && !gene.chains.intersects(chains)) continue
            val alignment = PairwiseAligner.align(scoring, scoring.gapOpenPenalty, scoring.gapExtensionPenalty,
                geneSequence, sequence, 0, geneSequence.size(), from, to, true, true, true, true)
            if (alignment.score >= parameters.absoluteMinScore && !alignment.sequence2Range.isEmpty)
                hits += DiversityGeneHit(gene, alignment)
        }
        hits.sortByDescending { it.alignment.score }
        val threshold = if (hits.isEmpty()) 0f else hits[0].alignment.score * parameters.relativeMinScore
        return hits.filter { it.alignment.score >= threshold }.take(parameters.maxHits)
    }
}
