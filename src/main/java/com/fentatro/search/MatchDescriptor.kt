/*
 * Describes a pattern match as an ordered list of entries and derives its span, length, cost and
 * score from them, with the interface defaults delegating to the static Helpers functions. Tag
 * positions are resolved by taking the entry at a boundary's element index and converting the
 * boundary position against that entry's range. A Helpers instance separately pools gene scores:
 * each addScores call sums scores per gene, and selectGenes then filters, averages, sorts and caps
 * them. addScores holds the instance lock, but selectGenes reads the same maps without it.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.valrevo.basictypes.GeneAndScore
import com.fentatro.valrevo.basictypes.HasRelativeMinScore
import gnu.trove.map.hash.TObjectFloatHashMap
import io.lorvivel.core.GeneType
import io.lorvivel.core.VDJCGeneId
import java.util.ArrayList
import java.util.EnumMap
import kotlin.math.roundToInt

interface MatchDescriptor {
    val lookup: SearchInfo
    val entries: List<Match>
    val range: Range get() = Helpers.rangeOf(this)
    /**
     * Returns the length of the whole matched span, not a sum over the entries.
     */
    val errorCount: Int get() = Helpers.lengthOf(this)
    val budget: Double get() = Helpers.totalWeight(this)

    fun getPosition(position: SearchTagBoundaryInfo): Int = Helpers.positionOf(this, position)
    fun getPosition(tag: SearchTagRangeInfo): Int = Helpers.lengthOf(this, tag)

    class Helpers {
        // Indexed by GeneType.ordinal; each slot counts the addScores calls that had at least one
        // hit for that type, and it divides the summed scores later.
        private val geneCounts = IntArray(GeneType.values().size)
        private val scores: EnumMap<GeneType, TObjectFloatHashMap<VDJCGeneId>> = EnumMap(GeneType::class.java)

        companion object {
            // The span runs from the first entry's lower bound to the last entry's upper bound, so
            // entries must be in positional order; first() throws on an empty list.
            @JvmStatic
            fun rangeOf(descriptor: MatchDescriptor) =
                Range(descriptor.entries.first().range.lower, descriptor.entries.last().range.upper)

            @JvmStatic
            fun lengthOf(descriptor: MatchDescriptor) = descriptor.range.length()

            // For example, bit scores 12 and 8 with lengthReward 0.5 and errorCount 10 give 20 + 5
            // = 25.
            @JvmStatic
            fun scoreOf(descriptor: MatchDescriptor) =
                descriptor.entries.sumOf { it.bitScore } + descriptor.lookup.settings.lengthReward * descriptor.errorCount

            @JvmStatic
            fun totalWeight(descriptor: MatchDescriptor) = descriptor.entries.sumOf { it.cost }

            @JvmStatic
            fun positionOf(descriptor: MatchDescriptor, position: SearchTagBoundaryInfo) =
                TagBoundary.resolvePosition(descriptor.entries[position.elementIdx].range, position.position)

            @JvmStatic
            fun rangeOf(descriptor: MatchDescriptor, tag: SearchTagRangeInfo): Range =
                Range(descriptor.getPosition(tag.left), descriptor.getPosition(tag.right))

            // The right boundary position minus the left one, which is negative if the right
            // boundary resolves before the left.
            @JvmStatic
            fun lengthOf(descriptor: MatchDescriptor, tag: SearchTagRangeInfo) =
                descriptor.getPosition(tag.right) - descriptor.getPosition(tag.left)
        }

        /**
         * Accumulates across calls. Per gene the scores are summed, and per gene type the calls
         * that had hits are counted.
         */
        @Synchronized
        fun addScores(map: Map<GeneType, List<GeneAndScore>>) {
            for (geneType in GeneType.VJC_REFERENCE) {
                val hits = map[geneType]
                if (!hits.isNullOrEmpty()) {
                    geneCounts[geneType.ordinal]++
                    val counts = scores.computeIfAbsent(geneType) { TObjectFloatHashMap() }
                    for (hit in hits)
                        // A new gene starts at the hit score and an existing one adds it, so a
                        // gene repeated within one call is summed as well.
                        counts.adjustOrPutValue(hit.geneId, hit.score, hit.score)
                }
            }
        }

        fun selectGenes(score: HasRelativeMinScore): Map<GeneType, List<GeneAndScore>> {
            val map = EnumMap<GeneType, List<GeneAndScore>>(GeneType::class.java)
            for (type in GeneType.VJC_REFERENCE) {
                val relativeMinScore = score.getRelativeMinScore(type)
                // A NaN threshold skips that gene type entirely.
                if (relativeMinScore.isNaN()) continue
                // Types that never received hits are left out of the returned map.
                val counts = scores[type] ?: continue

                // find maximal score sum
                var max = 0f
                // max starts at 0, so when every sum is negative the cutoff stays 0 and no gene of
                // that type passes.
                val it = counts.iterator()
                while (it.hasNext()) {
                    it.advance()
                    val v = it.value()
                    if (v > max) max = v
                }

                // cutoff score = maxScoreSum * relativeMinScore
                max *= relativeMinScore

                val genes = ArrayList<GeneAndScore>()
                val it0 = counts.iterator()
                // The hit cap applies after sorting, so it keeps the top qualifying genes.
                while (it0.hasNext()) {
                    it0.advance()
                    // Strictly greater: with relativeMinScore 0.5 and a top sum of 40, a sum of 20
                    // is dropped and 21 is kept.
                    if (it0.value() > max)
                        // Reports the mean per counted call, rounded to one decimal. For example,
                        // a sum of 37 over 4 calls gives 9.25, which becomes 9.3.
                        genes += GeneAndScore(it0.key(), (it0.value() * 10 / geneCounts[type.ordinal]).roundToInt() / 10f)
                }
                // Relies on GeneAndScore being Comparable for its order.
                genes.sort()
                // Negative hit limits are clamped to 0, which yields an empty list, since take
                // throws on a negative count.
                map[type] = genes.take(score.getMaxHits(type).coerceAtLeast(0))
            }
            return map
        }
    }
}
