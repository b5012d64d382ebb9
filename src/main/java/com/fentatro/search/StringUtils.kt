package com.fentatro.search

object StringUtils {
    /** [c] repeated [count] times (empty for a count of zero or less). */
    @JvmStatic
    fun repeat(c: Char, count: Int): String = if (count <= 0) "" else c.toString().repeat(count)
}
