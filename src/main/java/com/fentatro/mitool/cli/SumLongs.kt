/*
 * Adds two longs; plain addition, so overflow wraps without error.
 */
package com.fentatro.mitool.cli

object SumLongs : (Long, Long) -> Long {
    override fun invoke(p1: Long, p2: Long): Long {
        return p1 + p2
    }
}
