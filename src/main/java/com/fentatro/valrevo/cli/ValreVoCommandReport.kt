package com.fentatro.valrevo.cli

import org.apache.commons.math3.stat.descriptive.SummaryStatistics

/** A report of a valrevo command. */
interface ValreVoCommandReport {
    /** Mean, standard deviation and range of a sample of values. */
    data class StandardStats(val mean: Double, val stdDeviation: Double, val min: Double, val max: Double) {
        companion object {
            /** The summary of [stats]. */
            @JvmStatic
            fun from(stats: SummaryStatistics): StandardStats =
                StandardStats(stats.mean, stats.standardDeviation, stats.min, stats.max)
        }
    }
}
