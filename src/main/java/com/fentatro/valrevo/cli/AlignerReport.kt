package com.fentatro.valrevo.cli

import com.fentatro.valrevo.vdjaligners.VDJCAlignmentFailCause
import io.lorvivel.core.Chains
import io.lorvivel.core.GeneFeature

/** Report of the align step: read counts, why reads failed to align, chain usage and coverage. */
data class AlignerReport(
    val totalReadsProcessed: Long,
    val aligned: Long,
    val notAligned: Long,
    /** Not aligned reads by cause. */
    val notAlignedReasons: Map<VDJCAlignmentFailCause, Long>,
    /** Paired reads whose mates overlapped. */
    val overlapped: Long,
    /** Overlapped reads that were also aligned. */
    val overlappedAligned: Long,
    val chainUsage: ChainUsageStats,
    /** Aligned reads covering each gene feature. */
    val coverage: Map<GeneFeature, Long>,
    /** Tag parsing of the reads, when the input had tags. */
    val tagParsingReport: TagParsingReport?,
)

/** Aligned reads by the chains of their best hits. */
data class ChainUsageStats(val chains: Map<Chains, ChainUsageStatsRecord>)

/** Aligned reads of one chain. */
data class ChainUsageStatsRecord(val total: Long)

/** Reads whose tag pattern matched. */
data class TagParsingReport(val matchedReads: Long)
