/*
 * Extracts a Double value from an object of type O.
 */
package com.fentatro.mitool.refinement.gfilter

interface NumericProperty<O> {
    fun get(obj: O): Double
}
