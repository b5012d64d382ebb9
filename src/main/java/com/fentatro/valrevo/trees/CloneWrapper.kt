package com.fentatro.valrevo.trees

import com.fentatro.valrevo.basictypes.Clone

/**
 * Clones (of one or several datasets) that stand for one clonotype when trees are built on
 * [vjBase]; [candidateVJBases] are all the bases the clones could be built on.
 */
class CloneWrapper(
    val clones: List<CloneWithDatasetId>,
    val vjBase: VJBase,
    val candidateVJBases: List<VJBase>
) {
    /** The clone the wrapper is named by. */
    val mainClone: Clone = chooseMainClone(clones.map { it.clone })

    /** Identifies the wrapper: its base and its (dataset, clone id) pairs. */
    val groupKey: GroupKey = GroupKey(vjBase, clones.map { it.datasetId to it.clone.id }.toSet())

    /** The sum of the clones' fractions in their datasets. */
    val cloneFraction: Double get() = clones.sumOf { it.clone.fraction }

    data class GroupKey(val vjBase: VJBase, val clones: Set<Pair<Int, Int>>)

    companion object {
        /** The clone with the biggest count; on ties the one with the smallest id. */
        @JvmStatic
        fun chooseMainClone(clones: List<Clone>): Clone =
            clones.minWith(compareByDescending<Clone> { it.count }.thenBy { it.id })

        /** By base, then the main clone's count, biggest first, then its id. */
        @JvmStatic
        val comparator: Comparator<CloneWrapper> = compareBy<CloneWrapper> { it.vjBase }
            .thenByDescending { it.mainClone.count }
            .thenBy { it.mainClone.id }
    }
}
