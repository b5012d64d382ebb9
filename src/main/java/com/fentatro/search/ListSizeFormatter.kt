/*
 * Returns the list's element count as text; the context is not used.
 */
package com.fentatro.search

internal object ListSizeFormatter : (CalcContext, List<*>) -> String {
    override fun invoke(calcContext: CalcContext, list: List<*>): String =
        list.size.toString()
}
