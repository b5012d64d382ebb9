package com.fentatro.mitool.refinement.gfilter

import cc.redberry.pipe.OutputPortFactory
import com.fentatro.mitool.data.CriticalThresholdKey

/** The records a post-filter passes, with what the filter found. */
interface FilteredOutputPortFactory<T : Any> : OutputPortFactory<T> {
    /** Thresholds the filter computed, by key. */
    val criticalThresholds: Map<CriticalThresholdKey, Double>

    fun getReport(): KeyedFilterReport
}
