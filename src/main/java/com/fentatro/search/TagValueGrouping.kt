/*
 * Builds one text cell per group that lists each dataset's distinct cell-tag value combinations.
 * The tag infos come from tagsSource, not from the context. Each qualifying clone's tag tuples are
 * summed by prefix, and each tuple is turned into one string of its cell-tag values. These strings
 * are paired with the dataset id, grouped by dataset, deduplicated and sorted. The output reads as
 * "name:v1,v2, name2:v3", and datasets appear in the order they are first met.
 */
package com.fentatro.search

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.mitool.tag.TagType

internal class TagValueGrouping(
    private val tagsSource: ExportParameters,
    private val separator: String?,
) : (CalcContext, GroupedClones, Int) -> String {
    /**
     * Only clones of this group that pass it.clone.hasGroup() and whose id is in
     * groupedClones.cloneIds() contribute.
     */
    override fun invoke(calcContext: CalcContext, groupedClones: GroupedClones, groupIndex: Int): String =
        groupedClones
            .cloneIds()
            .let { cloneIds ->
                groupedClones.clonesByGroup[groupIndex]
                    .filter { it.clone.hasGroup() }
                    .filter { cloneIds.contains(it.clone.id) }
                    .flatMap { cloneWithDatasetRank ->
                        val tagInfos =
                            tagsSource.tagsInfos
                                .get(cloneWithDatasetRank.datasetId)
                                .allTagsOfType(TagType.Cell)
                        // A dataset with no cell tags contributes no pairs, so its name never
                        // appears in the output.
                        if (tagInfos.isEmpty()) {
                            emptyList()
                        } else {
                            // One past the highest cell tag index sets the tuple length that tuples
                            // are required to match.
                            val tagCount =
                                tagInfos.maxOf { info ->
                                    info.index + 1
                                }

                            // only tuples whose length is one past the highest cell tag index
                            val tagValues =
                                cloneWithDatasetRank.clone
                                    .tags
                                    .sumByPrefix(tagCount)
                                    .tuples()
                                    .filter { it.values.size == tagCount }

                            // Each tuple gives one string, with values taken at each cell tag's
                            // index in tagInfos order. For example, cell tags at indices 0 and 2
                            // give tagCount 3, and the values at positions 0 and 2 are joined with
                            // the separator, or run together when the separator is null.
                            tagValues
                                .map { tupleTagValue ->
                                    tagInfos
                                        .map { info ->
                                            tupleTagValue.values[info.index]
                                        }.map {
                                            // When AbstractPresetBundleRaw.toNucleotideSequence returns null, the
                                            // value's own toString() is used instead.
                                            AbstractPresetBundleRaw.toNucleotideSequence(it)
                                                ?: it.toString()
                                        }.joinToString(separator ?: "")
                                }.map { tagValue -> cloneWithDatasetRank.datasetId to tagValue }
                        }
                    }
                    .groupBy({ it.first }, { it.second })
                    .mapValues {
                        // Equal strings from different clones of one dataset collapse into one,
                        // and the rest are sorted lexicographically.
                        it.value
                            .toSet()
                            .sorted()
                    }
            }.entries
            .joinToString(", ") { e ->
                "${groupedClones.datasets
                    .names[e.key]}:${e.value.joinToString(",")}"
            }
}
