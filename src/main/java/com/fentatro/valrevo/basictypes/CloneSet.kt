package com.fentatro.valrevo.basictypes

/** The clones of one dataset; each clone's fraction is its share of [totalCount]. */
class CloneSet(val clones: List<Clone>) {
    val totalCount: Double = clones.sumOf { it.count }

    init {
        clones.forEach { it.parentCloneSet = this }
    }
}
