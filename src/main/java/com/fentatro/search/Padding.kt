package com.fentatro.search

/** [length] gap characters put after column [position] of an alignment line. */
class Padding(val position: Int, val length: Int) {
    companion object {
        /** [s] with the [paddings] (ordered by position) put in as '-'. */
        fun applyTo(paddings: List<Padding>, s: String): String {
            val result = StringBuilder(s.length + paddings.sumOf { it.length })
            var from = 0
            for (padding in paddings) {
                val end = padding.position + 1
                result.append(s, from, end)
                repeat(padding.length) { result.append('-') }
                from = end
            }
            return result.append(s, from, s.length).toString()
        }
    }
}
