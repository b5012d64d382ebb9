/*
 * Turns one group of records that share grouping-tag values into consensus records, paired with
 * the group's id. A group below the minimum record count is counted as filtered and is either
 * passed through or dropped. Otherwise a ConsensusBuilder gets each record's consensus-tag
 * sequence data and weights, and consensuses are pulled until it returns null, with the report
 * counters updated for each one. Each consensus yields output records whose tags come from the
 * group key, the consensus sequences or the leftover tags. Unused or discarded reads can be
 * appended after them.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.Processor
import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.report.ConsensusReport
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagTuple
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.search.Consensus2
import com.fentatro.search.ConsensusBuilder
import com.fentatro.search.Rank
import com.fentatro.search.SequenceQualityTagValue
import com.fentatro.util.BitArray

/**
 * All report updates go through atomic increment and add calls on the builder's shared counters.
 */
class GroupConsensusProcessor(
    private val cmdParams: Consensus.Params,
    private val reportBuilder: ConsensusReport.Builder,
    private val tagsToFormConsensus: List<TagInfo>,
    private val unusedTags: List<TagInfo>,
    private val resultTagsInfo: TagsInfo,
    private val groupingTags: List<TagInfo>,
) : Processor<Pair<Long, Consensus.Cmd.Group>, Pair<Long, List<MicRecord>>> {
    /**
     * The input id is returned unchanged with the output list, so GroupIndexer can use it as the
     * index.
     */
    override fun process(input: Pair<Long, Consensus.Cmd.Group>): Pair<Long, List<MicRecord>> {
        val (id, group) = input
        val result = if (group.records.size >= cmdParams.parameters.minRecordsPerConsensus) {
            // Builds a matrix with one row per record and one column per consensus tag, each cell
            // holding that tag's sequence-quality data; a null tag value or one of another type
            // throws.
            val data = group.records.map { record ->
                tagsToFormConsensus
                    .map { tag ->
                        record.tags.values[tag.index]!!.let { it as SequenceQualityTagValue }.data
                    }.toTypedArray()
            }.toTypedArray()
            // Weights are given in record order, so they line up with the rows of data.
            val builder = ConsensusBuilder(
                cmdParams.parameters,
                data,
                group.records.map { it.weight.toInt() }.toIntArray())
            // Union of all consensus record masks, where a set bit marks a record that went into
            // at least one consensus.
            val coveredRecords = BitArray(group.records.size)
            val consensuses = mutableListOf<Consensus2>()
            // Pulls consensuses until the builder returns null, keeping every one for output and
            // for the report.
            while (true) {
                val consensus = builder.nextConsensus()
                if (consensus != null) {
                    consensuses += consensus
                    // Tallies consensus.index in the primaryRead histogram.
                    reportBuilder.primaryRead[consensus.index].incrementAndGet()
                    val coveredByCurrentConsensus = consensus.recordMask.bitCount()
                    coveredRecords.or(consensus.recordMask)
                    reportBuilder.consensuses.incrementAndGet()
                    reportBuilder.readsInContigsTotal.addAndGet(coveredByCurrentConsensus.toLong())
                    // The covered count is added at the bucket of that same count, so a consensus
                    // covering 3 records adds 3 to bucket 3.
                    reportBuilder.readsInContigs[coveredByCurrentConsensus].addAndGet(coveredByCurrentConsensus.toLong())
                    consensus.variants.forEachIndexed { variantIndex, variant ->
                        if (variant != null) {
                            // For each variant position, length histograms count contigs and the
                            // reads they cover, and null variants are skipped.
                            reportBuilder.contigLength[variantIndex][variant.sequence.size()].incrementAndGet()
                            reportBuilder.readsInContigLength[variantIndex][variant.sequence.size()].addAndGet(
                                coveredByCurrentConsensus.toLong())
                        }
                    }
                } else {
                    break
                }
            }

            // building results
            val genConsensusRecords = {
                reportBuilder.readsFilteredNotInConsensus.addAndGet(group.records.size.toLong() - coveredRecords.bitCount())
                reportBuilder.contigsPerGroup[consensuses.size].incrementAndGet()

                val readsFromConsensuses = mutableListOf<MicRecord>()
                consensuses.forEach { consensus ->
                    val consensusTagValues = consensus.variants.map { SequenceQualityTagValue(it.sequence!!) }

                    if (unusedTags.isNotEmpty()) {
                        // there are unused tags, results must be separated by them

                        // prepare results
                        val recordsGroupedByUnusedTags = mutableMapOf<List<Rank>, Long>()
                        // Collapses the records in this consensus by their leftover-tag values and
                        // sums their weights, so each distinct combination becomes one output
                        // record.
                        group.records.forEachIndexed { index, record ->
                            if (consensus.recordMask.get(index)) {
                                val unusedTagValues = unusedTags.map { unusedTag ->
                                    record.tags.values[unusedTag.index].next()
                                }
                                recordsGroupedByUnusedTags.merge(unusedTagValues, record.weight, Long::plus)
                            }
                        }

                        // Tags are built in resultTagsInfo order. Each one comes from the group
                        // key if it is a grouping tag, otherwise from the consensus sequence,
                        // otherwise from the leftover-tag value. A tag found in none of these
                        // throws.
                        recordsGroupedByUnusedTags.forEach { (unusedTagValues, weight) ->
                            val tagValues = resultTagsInfo.map { tagFromResults ->
                                val indexInGrouping = groupingTags.indexOf(tagFromResults)
                                if (indexInGrouping != -1) {
                                    group.key[indexInGrouping]
                                } else {
                                    val indexInConsensuses = tagsToFormConsensus.indexOf(tagFromResults)
                                    if (indexInConsensuses != -1) {
                                        consensusTagValues[indexInConsensuses]
                                    } else {
                                        val indexInUnused = unusedTags.indexOf(tagFromResults)
                                        if (indexInUnused != -1) {
                                            unusedTagValues[indexInUnused]
                                        } else {
                                            throw IllegalArgumentException(
                                                "Can't find $tagFromResults for $groupingTags, $tagsToFormConsensus and $unusedTagValues")
                                        }
                                    }
                                }
                            }
                            readsFromConsensuses += MicRecord(TagTuple(tagValues.toTypedArray()), weight)
                        }
                    } else {
                        // no other tags
                        val weight = group.records.asSequence()
                            .filterIndexed { index, _ -> consensus.recordMask[index] }
                            .sumOf { it.weight }
                        // With no leftover tags, a consensus gives one record carrying the weight
                        // summed above over its mask. Tags are looked up the same way, without the
                        // leftover-tag branch.
                        val tagValues = resultTagsInfo.map { tagFromResults ->
                            val indexInGrouping = groupingTags.indexOf(tagFromResults)
                            if (indexInGrouping != -1) {
                                group.key[indexInGrouping]
                            } else {
                                val indexInConsensuses = tagsToFormConsensus.indexOf(tagFromResults)
                                if (indexInConsensuses != -1) {
                                    consensusTagValues[indexInConsensuses]
                                } else {
                                    throw IllegalArgumentException(
                                        "Can't find $tagFromResults for $groupingTags and $tagsToFormConsensus")
                                }
                            }
                        }
                        readsFromConsensuses += MicRecord(TagTuple(tagValues.toTypedArray()), weight)
                    }
                }

                if (cmdParams.saveUnusedReads || cmdParams.saveDiscardedReads) {
                    // Collects records that did not go into a consensus, so they can be emitted
                    // after the consensus records.
                    val unusedReads = mutableListOf<MicRecord>()
                    val readsToSkip = coveredRecords.clone()
                    // When discarded reads are not wanted, records in any consensus altMask are
                    // skipped too, and a null altMask adds nothing.
                    if (!cmdParams.saveDiscardedReads) {
                        consensuses.forEach { consensus ->
                            consensus.altMask?.let { altSet ->
                                readsToSkip.or(altSet)
                            }
                        }
                    }
                    // Any record whose bit is clear in readsToSkip is kept as an unused read.
                    group.records.forEachIndexed { index, record ->
                        if (!readsToSkip[index]) {
                            unusedReads += record
                        }
                    }

                    // With both flags on, emitted weight must equal the group's total weight, and
                    // check throws IllegalStateException otherwise.
                    if (cmdParams.saveUnusedReads && cmdParams.saveDiscardedReads) {
                        check(group.records.sumOf { it.weight } == (readsFromConsensuses + unusedReads).sumOf { it.weight })
                    }

                    if (cmdParams.saveUnusedReads) {
                        // Records the group dropped by weight are added after the check, so they
                        // are outside that balance.
                        unusedReads += group.recordsFilteredByWeight
                    }

                    // values of tags outside the consensus set are replaced with next()
                    readsFromConsensuses += unusedReads.map { micRecord ->
                        micRecord.withTags(
                            TagTuple(
                                Array(micRecord.tags.values.size) {
                                    val tv = micRecord.tags.values[it]
                                    // This relies on each record's tags following resultTagsInfo
                                    // order, since position it is looked up there.
                                    if (resultTagsInfo.get(it) in tagsToFormConsensus)
                                        tv
                                    else
                                        tv.next()
                                }
                            )
                        )
                    }
                }

                readsFromConsensuses
            }.invoke()

            genConsensusRecords
        } else {
            // Groups that are too small are counted as filtered, both as one group and as all of
            // their reads.
            reportBuilder.groupsFilteredByCount.incrementAndGet()
            reportBuilder.readsFilteredByCount.addAndGet(group.records.size.toLong())
            // When unused reads are saved, the group's records pass through unchanged, and
            // recordsFilteredByWeight is not added on this path.
            if (cmdParams.saveUnusedReads) {
                group.records
            } else {
                listOf()
            }
        }
        return id to result
    }
}
