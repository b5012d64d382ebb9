package com.fentatro.search

import com.fentatro.mitool.pattern.syntax.Side

/**
 * Motif that may be trimmed from [trimmingSide]: `<<AC` gives ("AC", Left), `GT>>` gives
 * ("GT", Right).
 */
data class RangeElement(val motif: String, val trimmingSide: Side) : PatternElement
