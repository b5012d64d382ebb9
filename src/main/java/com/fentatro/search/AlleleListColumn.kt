/*
 * Produces one grouped row's cell by passing the chain item at that row index to the supplied
 * translator.
 */
package com.fentatro.search

class AlleleListColumn(private val translator: ColumnTranslator<in ChainItem>)
    : ((CalcContext, GroupedClones, Int) -> Any?) {
    override fun invoke(calc: CalcContext, grouped: GroupedClones, index: Int): Any? {
        return translator.translate(calc, grouped.chains.items[index])
    }
}
