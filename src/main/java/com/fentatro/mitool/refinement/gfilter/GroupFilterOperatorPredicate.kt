/*
 * Tests the metric values of one group and reports whether the group passes.
 */
package com.fentatro.mitool.refinement.gfilter

fun interface GroupFilterOperatorPredicate {
    fun accept(values: DoubleArray): Boolean
}
