package com.fentatro.valrevo.vdjaligners

/** Why a read got no alignment. */
enum class VDJCAlignmentFailCause {
    NoHits,
    NoCDR3Parts,
    NoVHits,
    NoJHits,
    VAndJOnDifferentTargets,
    LowTotalScore,
    /** The reads overlapped by their alignments, but the merged read did not align. */
    FailedAfterAOverlap
}
