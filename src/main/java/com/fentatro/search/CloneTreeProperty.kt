/*
 * Keys CloneWrapper entities by their vjBase for hashing and comparison; any other entity type
 * fails the cast with ClassCastException.
 */
package com.fentatro.search

import com.fentatro.valrevo.trees.CloneWrapper
import com.fentatro.valrevo.trees.VJBase

class CloneTreeProperty(override val propertyComparator: Comparator<VJBase>) : HashStrategy {
    override fun hashCode(entity: Any): Int {
        return (entity as CloneWrapper).vjBase.hashCode()
    }

    override fun property(entity: Any): Any {
        return (entity as CloneWrapper).vjBase
    }

}
