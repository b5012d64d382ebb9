/*
 * Lists the distinct isotypes of the clones in one grouped row as a bracketed list string, and
 * gives an empty string for a row with no clones.
 */
package com.fentatro.search

import com.fentatro.valrevo.export.ParametersFactory

class IsotypeColumn(private val request: ParametersFactory.IsotypeRequest) :
    ((CalcContext, GroupedClones, Int) -> String) {
    override fun invoke(calc: CalcContext, grouped: GroupedClones, index: Int): String {
        val clones = grouped.clones[index]
        if (clones.isEmpty()) {
            return ""
        }
        // Each clone wrapper is cast to TagRecord, and a null extraction counts as
        // cantDistinguishValue. The set drops duplicates, so clones giving B, A and null print as
        // [A, B, cant_distinguish].
        val isotypes = clones
            .map {
                ParametersFactory.IsotypeRequest.extract(request, it.cloneWrapper as TagRecord)
                    ?: calc.cantDistinguishValue
            }
            .toSet()
        // Known isotypes sorted, the undistinguished marker placed last
        return isotypes.minus(calc.cantDistinguishValue).sorted()
            .let { if (isotypes.contains(calc.cantDistinguishValue)) it + calc.cantDistinguishValue else it }
            .toString()
    }
}
