/*
 * Maps each row to new tags by looking up every match tag with its matcher and then letting the
 * filters fill the output. A matcher yields the index of the target it found, -1 for a miss, or a
 * lower value for an inexact hit. Any miss rejects the row. The filters receive the input row, the
 * per-matcher target indices and the empty output array, and a filter returning false also rejects
 * the row. Optional counters record totals, passes, inexact rows and per-matcher hits, and they
 * feed the report.
 */
package com.fentatro.mitool.tag

import com.fentatro.mitool.tag.TagTransformationSteps.MapTags
import com.fentatro.mitool.tag.TagTransformationSteps.MapTagsReport
import com.fentatro.search.NucleotideTagValue
import com.fentatro.search.Rank
import com.fentatro.search.SequenceQualityTagValue
import gnu.trove.map.hash.TIntObjectHashMap

class MapTagsTransformer(
    private val infos: Array<TagInfo>,
    private val stats: MapTags.MapTagsCounters?,
    private val mapTags: MapTags,
    private val tagCount: Int,
    private val targetTags: TIntObjectHashMap<MutableList<Rank>>,
    private val matchers: List<MapTags.TagMatcher>,
    private val filters: List<MapTags.TagFilter>,
) : TagTransformer {
    override val outputTagsInfo: TagsInfo = TagsInfo(0, *infos)

    override fun transform(values: Array<Rank?>): Array<Rank>? {
        stats?.totalCount?.incrementAndGet()
        // There is one slot per match tag, holding the target index found by matcher i. matchers
        // is indexed in parallel, so it needs at least this many entries.
        val mins = IntArray(mapTags.matchTags.size) { -1 }
        var isInexact = false
        for (i in mins.indices) {
            val m = matchers[i]
            // Sequence-typed tags go through the matcher's sequence match. Other tags are looked
            // up by their string form in valueIndices, where a null value throws.
            val ix = when (m.valueType) {
                TagValueType.SequenceAndQuality -> m.match(
                    (values[m.index] as SequenceQualityTagValue)
                        .data.sequence
                )

                TagValueType.Sequence -> m.match(
                    (values[m.index] as NucleotideTagValue)
                        .sequence
                )

                TagValueType.NonSequence -> m.valueIndices.get(
                    values[m.index]!!.toString()
                )
            }
            val stat = stats?.matcherCounters?.get(i)
            if (ix == -1) {
                stat?.missCount?.incrementAndGet()
                // A miss ends the row at once. Later matchers are not tried, and passedCount is
                // not raised.
                return null
            } else {
                stat?.matchCount?.incrementAndGet()
            }
            // values below -1 encode an inexact match of target -2 - ix
            if (ix < 0) {
                isInexact = true
                stat?.inexactCount?.incrementAndGet()
                // For example, ix = -5 gives target 3, since -2 - (-5) = 3, and ix = -2 gives
                // target 0.
                mins[i] = -2 - ix
            } else {
                mins[i] = ix
            }
        }

        // The filters must fill every slot, because one left null makes requireNoNulls throw.
        val newTags = arrayOfNulls<Rank>(infos.size)

        filters.forEach { filter ->
            if (!filter.apply(values, mins, newTags)) return null
        }

        // Only rows that get past all matchers and filters count as passed. The top-level
        // inexactCount counts rows, while each matcher counts its own inexact hits.
        stats?.passedCount?.incrementAndGet()
        if (isInexact) {
            stats?.inexactCount?.incrementAndGet()
        }
        return newTags.requireNoNulls()
    }

    /**
     * The report is rebuilt from the current counter values on each read and is null when no
     * counters were given. Target stats cover indices 0 until tagCount and pair each count with
     * the string forms of that target's tags; a missing targetTags entry throws.
     */
    override val report: TagTransformerReport?
        get() = stats?.let { stats ->
            MapTagsReport(
                mapTags.name,
                stats.totalCount.get(),
                stats.passedCount.get(),
                stats.inexactCount.get(),
                stats.unmatchedCount.get(),
                stats.targetCounts?.let {
                    (0 until tagCount).map { ix ->
                        MapTagsReport.TargetStat(
                            it[ix],
                            targetTags[ix]!!.map(Any::toString)
                        )
                    }
                },
                stats.matcherCounters?.let {
                    // Matchers and counters are paired by position, and zip stops at the shorter
                    // list. Only matchers with at least one miss are reported.
                    matchers.zip(it)
                        .mapNotNull { (m, c) ->
                            MapTagsReport.MatcherStat(
                                m.name,
                                c.matchCount.get(),
                                c.inexactCount.get(),
                                c.missCount.get()
                            ).takeIf { it.missCount > 0 }
                        }
                }
            )
        }
}
