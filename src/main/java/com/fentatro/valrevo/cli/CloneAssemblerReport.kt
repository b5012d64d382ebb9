package com.fentatro.valrevo.cli

import com.fentatro.valrevo.assembler.preclone.PreCloneAssemblerReport

/** Report of the assemble step: where the reads went and how many clones came out. */
data class CloneAssemblerReport(
    val totalReadsProcessed: Long,
    /** Reads in the final clones. */
    val readsInClones: Long,
    /** Reads in clones before small clones were clustered into bigger ones. */
    val readsInClonesBeforeClustering: Long,
    /** Reads that joined another clone when their clone was clustered. */
    val readsPreClustered: Long,
    /** Reads in the core sequences of clones. */
    val coreReads: Long,
    val readsDroppedNoTargetSequence: Long,
    val readsDroppedTooShortClonalSequence: Long,
    val readsDroppedFailedMapping: Long,
    /** Reads dropped together with low-quality clones. */
    val readsDroppedLowQuality: Long,
    /** Reads of clones merged into others by clustering. */
    val readsClustered: Long,
    /** Clones and their reads removed by post-filtering. */
    val clonesFilteredInPostFiltering: Long,
    val readsFilteredInPostFiltering: Long,
    val clonesDroppedAsLowQuality: Long,
    val clones: Long,
    /** Clones merged into others by clustering. */
    val clonesClustered: Long,
    val preCloneAssemblerReport: PreCloneAssemblerReport,
)
