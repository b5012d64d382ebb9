/*
 * Produces a row's cell by translating the chain entry at that index with the supplied translator.
 */
package com.fentatro.search

class HitListColumn(private val translator: ColumnTranslator<in ChainEntry>)
    : ((CalcContext, GroupedClones, Int) -> Any?) {
    override fun invoke(calc: CalcContext, grouped: GroupedClones, index: Int): Any? {
        return translator.translate(calc, grouped.entries[index])
    }
}
