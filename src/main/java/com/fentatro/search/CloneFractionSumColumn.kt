/*
 * Sums the clone fractions of every clone in one grouped row and prints the total as a Double
 * string.
 */
package com.fentatro.search

object CloneFractionSumColumn
    : ((CalcContext, GroupedClones, Int) -> String?) {
    override fun invoke(calc: CalcContext, grouped: GroupedClones, index: Int): String? {
        val clones = grouped.clones[index]
        // An empty row gives an empty cell instead of 0.0.
        if (clones.isEmpty()) {
            return ""
        }
        var fraction = 0.0
        clones.forEach {
            fraction += it.cloneWrapper.cloneFraction
        }
        return fraction.toString()
    }
}
