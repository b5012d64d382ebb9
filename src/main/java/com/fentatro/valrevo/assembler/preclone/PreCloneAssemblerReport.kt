package com.fentatro.valrevo.assembler.preclone

/** Report of pre-clone assembly within tag groups, before clones are assembled. */
data class PreCloneAssemblerReport(
    val inputGroups: Long,
    /** Tag groups none of whose alignments cover the assembling features. */
    val groupsWithNoAssemblingFeature: Long,
    val inputAlignments: Long,
    /** Alignments not assigned to any pre-clone. */
    val unassignedAlignments: Long,
    val preClones: Long,
    /** Number of tag groups by the number of pre-clones they gave. */
    val preClonesPerGroup: Map<Int, Long>,
)
