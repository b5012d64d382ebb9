package com.fentatro.miplots.stat.util

/**
 * Settings of a comparison of group means: the test for two groups, the test for more than two, and
 * how p-values of several comparisons are adjusted.
 */
interface CompareMeansOptions {
    /** Test used to compare two groups. */
    val method: TestMethod

    /** Whether the samples of the two groups are paired. */
    val paired: Boolean

    /** Test used when more than two groups are compared at once. */
    val multipleGroupsMethod: TestMethod

    /** Adjustment of p-values for multiple comparisons; null for none. */
    val pAdjustMethod: PValueCorrection.Method?

    /** Group every other group is compared with; null to compare all pairs. */
    val refGroup: RefGroup?
}
