/*
 * Named span with begin and end ints; data class equality compares all three fields.
 */
package com.fentatro.search

data class ParentRegion(val name: String, val begin: Int, val end: Int)
