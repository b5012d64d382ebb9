/*
 * Cell for a grouped row: the number of clones at that row index.
 */
package com.fentatro.search

object CloneCountColumn
    : ((CalcContext, GroupedClones, Int) -> String?) {
    override fun invoke(calc: CalcContext, grouped: GroupedClones, index: Int): String {
        return grouped.clones[index].size.toString()
    }
}
