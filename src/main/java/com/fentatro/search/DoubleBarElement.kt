/*
 * Singleton element MotifParser emits when two '|' characters appear right next to each other.
 */
package com.fentatro.search

object DoubleBarElement : PatternElement
