package com.fentatro.search

import com.fentatro.core.alignment.LinearGapAlignmentScoring
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.alleles.AlleleSearchResult
import com.fentatro.valrevo.basictypes.Clone
import com.fentatro.valrevo.basictypes.VDJCHit
import com.fentatro.valrevo.util.VJPair
import io.lorvivel.core.GeneType
import io.lorvivel.core.VDJCGeneId
import java.util.concurrent.atomic.LongAdder

/** Scores clones against alleles with the V and J scorings of [scorings]. */
class AlignmentScore(library: GeneLibrary, scorings: VJPair<LinearGapAlignmentScoring<NucleotideSequence>>) {
    private val scoring = AlleleScoring(library) { type ->
        when (type) {
            GeneType.Variable -> scorings.v
            GeneType.Joining -> scorings.j
            else -> throw IllegalArgumentException("Only V and J alleles are scored, not $type")
        }
    }

    /** A score entry whose [value] is the alignment score. */
    class ScoreEntry(entry: AlleleScoring.ScoreEntry) : AlleleScoring.ScoreEntry by entry {
        val value: Float get() = score
    }

    fun score(clone: Clone, allele: AlleleSearchResult, hit: VDJCHit): ScoreEntry =
        ScoreEntry(scoring.align(clone, allele, hit))
}

/**
 * [AlleleHitScorer.filterHitsByScore] on this scorer; [reasonCounters] maps gene ids to the
 * LongAdder counters it updates.
 */
@Suppress("UNCHECKED_CAST")
fun AlleleHitScorer.filterHitsByScore(
    clone: Clone,
    geneType: GeneType,
    reasonCounters: Map<*, *>
): MutableMap<VDJCGeneId, AlleleScoring.ScoreEntry> = HashMap<VDJCGeneId, AlleleScoring.ScoreEntry>(
    AlleleHitScorer.filterHitsByScore(this, clone, geneType, reasonCounters as MutableMap<VDJCGeneId, LongAdder>)
)
