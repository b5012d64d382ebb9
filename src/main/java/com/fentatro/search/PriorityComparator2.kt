/*
 * Orders AnalysisRecord instances by ascending priority using Kotlin's compareValues.
 */
package com.fentatro.search

class PriorityComparator2<T> : Comparator<AnalysisRecord> {
    override fun compare(o1: AnalysisRecord, o2: AnalysisRecord): Int {
        return compareValues(o1.priority, o2.priority)
    }

}
