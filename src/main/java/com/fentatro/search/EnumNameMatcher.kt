/*
 * Matches a string by exact, case-sensitive equality with any given enum constant name.
 */
package com.fentatro.search

class EnumNameMatcher(private val values: Array<out Enum<*>>) : (String) -> Boolean
{
    override fun invoke(s: String) = values.any { s == it.name }
}
