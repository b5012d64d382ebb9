/*
 * Returns the mutation group's own list of mutation codes, not a copy.
 */
package com.fentatro.search

object MutationsExtractor : (CloneMutationGroups.MutationGroup) -> List<Int> {
    override fun invoke(group: CloneMutationGroups.MutationGroup): List<Int> {
        return group.mutations
    }
}
