/*
 * Orders argument specs by ascending priority with compareValues, so lower values sort first.
 */
package com.fentatro.search

/**
 * Comparator for [CmdArgSpec] class
 */
class PriorityComparator<T> : Comparator<CmdArgSpec> {
    override fun compare(o1: CmdArgSpec, o2: CmdArgSpec): Int {
        return compareValues(o1.priority, o2.priority)
    }
}
