package com.fentatro.search

/**
 * Represents elements of the motif pattern parsed by MotifParser.
 */
sealed interface PatternElement
