/*
 * Sealed parent for the elements that open or close a named tag.
 */
package com.fentatro.search

sealed interface TagElement : PatternElement {
    val tagName: String
}
