package com.fentatro.search

import com.fentatro.mitool.refinement.TagCorrectionStepReport

/** Receives what the tag corrector does, step by step (a step is one tag). */
interface TagCorrectionListener {
    /** A variant of the tag of step [level] was corrected: [originalTags] merged into [updatedTags]. */
    fun onCorrect(level: Int, originalTags: RawRead, updatedTags: RawRead)

    /** A low-quality variant of the tag of step [level] was not corrected and is dropped. */
    fun onDiscard(level: Int, originalTags: RawRead)

    fun stepFinished(level: Int, report: TagCorrectionStepReport)
}
