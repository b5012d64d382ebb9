/*
 * Element MotifParser emits for ')', naming the tag it pops from the stack of open tags.
 */
package com.fentatro.search

data class TagEnd(override val tagName: String) : TagElement
