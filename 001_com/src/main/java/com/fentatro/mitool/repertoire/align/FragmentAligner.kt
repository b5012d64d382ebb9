package com.fentatro.mitool.repertoire.align

class FragmentAligner {
    /**
     * What a value is aligned or cut by: pattern anchors ('^', '$') and the tag shortcuts of old
     * *.mic headers (an immediate tag or a tag found in the read).
     */
    interface AlignmentTarget

    /** How an aligned fragment was obtained. */
    enum class MergeKind {
        /** Mates merged by their overlap, without the parent. */
        REFERENCE_FREE,

        /** Mates merged through their alignments on the parent. */
        PARENT_ANCHORED,

        /** Only one mate (or a single read) aligned. */
        SINGLE_MATE
    }

    /** Why a fragment was not aligned; report keys use the names. */
    enum class NotAlignedReason {
        /** No parent alignment found. */
        NoAlignment,

        /** The alignment does not cover the whole parent. */
        IncompleteParentCoverage,

        /** More mutations than the filter's maxMutations / maxMutationFraction. */
        TooManyMutations,

        /** More indels than the filter's maxIndels. */
        TooManyIndels,

        /** Aligned-region bases below the filter's minBaseQuality. */
        LowBaseQuality
    }
}
