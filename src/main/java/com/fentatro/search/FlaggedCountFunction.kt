/*
 * Counts how many CloneMutationGroups in an entry's list have flag set.
 */
package com.fentatro.search

object FlaggedCountFunction : (Map.Entry<*, List<CloneMutationGroups>>) -> Int {

    override fun invoke(entry: Map.Entry<*, List<CloneMutationGroups>>): Int =
        entry.value.count { cmg -> cmg.flag }
}
