/*
 * Gives the number of CloneMutationGroups in a map entry's list.
 */
package com.fentatro.search

object ListSizeFunction : (Map.Entry<*, List<CloneMutationGroups>>) -> Int {
    override fun invoke(entry: Map.Entry<*, List<CloneMutationGroups>>): Int = entry.value.size
}
