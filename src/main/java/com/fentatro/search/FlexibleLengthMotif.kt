/*
 * A pattern element pairing one character with a length range, compared by value.
 */
package com.fentatro.search

data class FlexibleLengthMotif(val letter: Char, val lengthRange: MinMaxRange) : PatternElement
