/*
 * A pattern element holding one string fragment, compared by value as a data class.
 */
package com.fentatro.search

data class FixedLengthMotifFragment(val fragment: String) : PatternElement
