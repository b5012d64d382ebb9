package com.fentatro.util.sorting

/**
 * A value [b] tagged with an index [a], e.g. the number of the input it came from.
 */
class WithIndex<T>(val a: Int, val b: T)
