/*
 * Counts the distinct identity values in an entry's CloneMutationGroups list.
 */
package com.fentatro.search

object DistinctCountFunction : (Map.Entry<*, List<CloneMutationGroups>>) -> Int {
    override fun invoke(entry: Map.Entry<*, List<CloneMutationGroups>>): Int =
        entry.value.map { cmg -> cmg.identity }.distinct().count()
}
