/*
 * Singleton pattern element that MotifParser emits for each backslash in a motif.
 */
package com.fentatro.search

object BackslashElement : PatternElement
