/*
 * Splits a list of sorting properties into those that can group records while streaming and those
 * left for grouping afterwards. create walks the grouping properties in order. It moves a grouping
 * property into streamGrouping when it equals a remaining sorting property, which is then dropped
 * from the leftovers, or when it is necessary for one of them. It stops at the first property that
 * is neither. The remaining sorting properties become postGrouping. remap carries both lists over
 * to another element type through a mapping function.
 */
package com.fentatro.search

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.util.sorting.SortingProperty
import com.fentatro.util.sorting.SortingPropertyRelation
import java.util.function.Function

class MergeStrategy<T>(@JvmField val streamGrouping: List<SortingProperty<in T, *>>,
                       @JvmField val postGrouping: List<SortingProperty<in T, *>>) {
    fun <U> remap(function: Function<U, T>): MergeStrategy<U> {
        val sg: List<SortingProperty<in U, *>> = streamGrouping.map { AbstractPresetBundleRaw.Helpers.mappedProperty(it, function) }
        val pg: List<SortingProperty<in U, *>> = postGrouping.map { AbstractPresetBundleRaw.Helpers.mappedProperty(it, function) }
        return MergeStrategy(sg, pg)
    }

    companion object Factory {
        fun <T> create(grouping: List<SortingProperty<in T, *>>,
                       sorting: List<SortingProperty<in T, *>>): MergeStrategy<T> {
            val sg = mutableListOf<SortingProperty<in T, *>>()
            val groupingLeft: MutableList<SortingProperty<in T, *>> = sorting.toMutableList()
            // First adding grouping that preserves groups defined by sorting
            grouping@ for (g in grouping) {
                // An Equal match is searched across all remaining sorting properties before
                // Necessary is tried. Only an Equal match removes the sorting property from
                // postGrouping.
                val iterator = groupingLeft.iterator()
                while (iterator.hasNext()) {
                    val r = g.relationTo(iterator.next())
                    if (r === SortingPropertyRelation.Equal) {
                        sg.add(g)
                        iterator.remove()
                        continue@grouping
                    }
                }
                for (s in groupingLeft) {
                    val r = g.relationTo(s)
                    if (r === SortingPropertyRelation.Necessary) {
                        sg.add(g)
                        continue@grouping
                    }
                }
                // The walk ends at the first grouping property with no match, so streamGrouping is
                // always a prefix of grouping. Example: grouping [g1, g2] and sorting [s1], with
                // g1 Equal to s1, gives streamGrouping [g1] and postGrouping []. g2 finds nothing
                // left and stops the loop.
                break
            }
            return MergeStrategy(sg, groupingLeft)
        }
    }

    override fun toString() = "MergeStrategy(streamGrouping=$streamGrouping, postGrouping=$postGrouping)"

    override fun hashCode(): Int {
        var result = streamGrouping.hashCode()
        result = 31 * result + postGrouping.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MergeStrategy<*>) return false

        if (streamGrouping != other.streamGrouping) return false
        if (postGrouping != other.postGrouping) return false

        return true
    }
}
