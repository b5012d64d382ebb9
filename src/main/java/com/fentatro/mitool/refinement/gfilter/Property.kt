/*
 * Extracts a value of type V from an object of type O and exposes an associated Class.
 */
package com.fentatro.mitool.refinement.gfilter

interface Property<O, V> {
    fun get(obj: O): V
    val clazz: Class<*>
}
