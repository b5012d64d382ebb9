/*
 * Singleton element MotifParser emits for a lone '|' with no second '|' after it.
 */
package com.fentatro.search

object BarElement : PatternElement
