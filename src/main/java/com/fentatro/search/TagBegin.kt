/*
 * Element MotifParser emits for '(name:', which opens the named tag.
 */
package com.fentatro.search

data class TagBegin(override val tagName: String) : TagElement
