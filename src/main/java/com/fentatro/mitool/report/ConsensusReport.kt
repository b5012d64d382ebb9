/*
 * Collects consensus-assembly statistics and renders them as a text report. Worker code increments
 * the shared atomic counters and counter maps on the nested Builder, and `build()` then reads each
 * one into a plain value or map to produce an immutable ConsensusReport. `writeReport` prints
 * headline percentages first, then count distributions per group, per contig and per assembled
 * tag, and ends with the primary-read distribution. The per-tag lists line up with `assembledTags`
 * by index, so entry i always describes tag i.
 */
package com.fentatro.mitool.report

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fentatro.mitool.MiToolCommandDescriptor
import com.fentatro.mitool.MiToolReport
import com.fentatro.search.appendCumulativeReport
import com.fentatro.search.formatCountReport
import com.fentatro.search.AtomicCounterMap
import com.fentatro.search.CumulativeSelector
import com.fentatro.search.Formats
import java.util.concurrent.atomic.AtomicLong

/**
 * Every detection kind is set to DEFAULT, so Jackson applies its default visibility rules when
 * serializing this class's properties.
 */
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.DEFAULT,
    getterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    setterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    isGetterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    creatorVisibility = JsonAutoDetect.Visibility.DEFAULT
)
/**
 * `contigLength` and `readsInContigLength` are parallel to `assembledTags`: `writeReport` reads
 * index i of each for tag i, so both lists need at least as many entries as there are tags.
 */
class ConsensusReport(
    val assembledTags: List<String>,
    val primaryRead: Map<Int, Long>,
    val contigsPerGroup: Map<Int, Long>,
    val contigLength: List<Map<Int, Long>>,
    val readsInContigLength: List<Map<Int, Long>>,
    val readsInContigsTotal: Long,
    val readsInContigs: Map<Int, Long>,
    val inputReads: Long,
    val groups: Long,
    val groupsFilteredByCount: Long,
    val readsFilteredByCount: Long,
    val readsFilteredNotInConsensus: Long,
    val consensuses: Long,
    /**
     * Raw host-dependent command line. [command] returns the canonical
     * [MiToolCommandDescriptor.ConsensusCmd] command instead.
     */
    @Deprecated(
        message =
            "Embeds host-dependent values (e.g. resolved --threads N) that break .mic byte-stability. " +
                "Omitted from the .mic footer; will be removed entirely in a future release.",
        level = DeprecationLevel.WARNING
    )
    override val commandLine: String,
    override val inputFiles: List<String>,
    override val outputFiles: List<String>,
    override val version: String
) : MiToolReport {
    override fun command(): String = MiToolCommandDescriptor.ConsensusCmd.command

    /**
     * Most percentages are taken against `inputReads`, but groups dropped by count are taken
     * against `groups`; for example, 900 reads in contigs out of 1000 input reads passes 900 and
     * 1000 to `writePercent`.
     */
    override fun writeReport(v: Formats) {
        v.writePercent("Reads in contigs", readsInContigsTotal, inputReads)
        v.writeField("Groups", groups)
        v.writePercent("Groups dropped by count", groupsFilteredByCount, groups)
        v.writePercent("Reads dropped by group count", readsFilteredByCount, inputReads)
        v.writePercent("Reads discarded during assembly", readsFilteredNotInConsensus, inputReads)
        v.writeField("Consensuses", consensuses)

        // The same selector settings are repeated for all four count distributions, so changing
        // the cut-offs for one section does not change the others.
        v.writeLine("Consensus per group:")
        v.writeLine(
            formatCountReport(
                contigsPerGroup, "  ",
                CumulativeSelector(
                    totalPercentageThreshold = 0.0,
                    totalEntriesThreshold = 0,
                    perGroupPercentageThreshold = 0.1,
                    perGroupEntriesThreshold = 3
                )
            ).toString()
        )

        v.writeLine("Distribution of reads in contigs:")
        v.writeLine(
            formatCountReport(
                readsInContigs, "  ",
                CumulativeSelector(
                    totalPercentageThreshold = 0.0,
                    totalEntriesThreshold = 0,
                    perGroupPercentageThreshold = 0.1,
                    perGroupEntriesThreshold = 3
                )
            ).toString()
        )

        // Labels are built from the tag text, and the per-tag maps are looked up by the tag's
        // position in the list.
        assembledTags.forEachIndexed { i, tag ->
            v.writeLine("Length of $tag:")
            v.writeLine(
                formatCountReport(
                    contigLength[i], "  ",
                    CumulativeSelector(
                        totalPercentageThreshold = 0.0,
                        totalEntriesThreshold = 0,
                        perGroupPercentageThreshold = 0.1,
                        perGroupEntriesThreshold = 3
                    )
                ).toString()
            )

            v.writeLine("Reads in length of $tag:")
            v.writeLine(
                formatCountReport(
                    readsInContigLength[i], "  ",
                    CumulativeSelector(
                        totalPercentageThreshold = 0.0,
                        totalEntriesThreshold = 0,
                        perGroupPercentageThreshold = 0.1,
                        perGroupEntriesThreshold = 3
                    )
                ).toString()
            )
        }

        // This section appends into a fresh StringBuilder and uses different cut-offs from the
        // sections above: a zero per-group percentage and seven entries.
        v.writeLine("Primary read:")
        v.writeLine(
            appendCumulativeReport(
                primaryRead, "  ",
                StringBuilder(),
                CumulativeSelector(
                    totalPercentageThreshold = 0.0,
                    totalEntriesThreshold = 0,
                    perGroupPercentageThreshold = 0.0,
                    perGroupEntriesThreshold = 7
                )
            ).toString()
        )
    }

    /**
     * The counters are public and thread-safe, so several workers can update them at once.
     * `build()` reads each counter separately, so it should run only after all updates have
     * finished; otherwise the fields of the resulting report can disagree with one another.
     */
    class Builder(
        private val assembledTags: List<String>,
        @Deprecated(
            message =
                "Embeds host-dependent values (e.g. resolved --threads N) that break .mic byte-stability. " +
                    "Omitted from the .mic footer; will be removed entirely in a future release.",
            level = DeprecationLevel.WARNING
        )
        val commandLine: String,
        val inputFiles: List<String>,
        val outputFiles: List<String>,
        val version: String
    ) {
        val primaryRead = AtomicCounterMap<Int>()
        val contigsPerGroup = AtomicCounterMap<Int>()
        /**
         * Creates one map per tag index, which gives the list the same size and order as
         * `assembledTags`.
         */
        val contigLength = assembledTags.indices.map { AtomicCounterMap<Int>() }
        val readsInContigLength = assembledTags.indices.map { AtomicCounterMap<Int>() }
        val readsInContigsTotal = AtomicLong()
        val readsInContigs = AtomicCounterMap<Int>()
        val inputReads = AtomicLong()
        val groups = AtomicLong()
        val groupsFilteredByCount = AtomicLong()
        val readsFilteredByCount = AtomicLong()
        val readsFilteredNotInConsensus = AtomicLong()
        val consensuses = AtomicLong()

        fun build() = ConsensusReport(
            assembledTags = assembledTags,
            primaryRead = primaryRead.snapshot(),
            contigsPerGroup = contigsPerGroup.snapshot(),
            contigLength = contigLength.map { it.snapshot() },
            readsInContigLength = readsInContigLength.map { it.snapshot() },
            readsInContigsTotal = readsInContigsTotal.get(),
            readsInContigs = readsInContigs.snapshot(),
            inputReads = inputReads.get(),
            groups = groups.get(),
            groupsFilteredByCount = groupsFilteredByCount.get(),
            readsFilteredByCount = readsFilteredByCount.get(),
            readsFilteredNotInConsensus = readsFilteredNotInConsensus.get(),
            consensuses = consensuses.get(),
            commandLine = commandLine,
            inputFiles = inputFiles,
            outputFiles = outputFiles,
            version = version
        )
    }
}
