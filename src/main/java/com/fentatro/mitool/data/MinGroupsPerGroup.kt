/*
 * Defines a threshold key built from two string lists, the second of which may be null, together
 * with a total order over such keys.
 */
package com.fentatro.mitool.data

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import com.fentatro.util.listComparator
import java.util.Comparator

@JsonTypeName(MinGroupsPerGroup.TYPE_NAME_CONST)
data class MinGroupsPerGroup(
    @JsonProperty("inGroups") val inGroups: List<String>,
    @JsonProperty("groupsToCount") val groupsToCount: List<String>?
) : CriticalThresholdKey {
    /**
     * A null groupsToCount is allowed, but an empty list throws at construction.
     */
    init {
        if (groupsToCount != null && groupsToCount.isEmpty())
            throw IllegalArgumentException("Empty groupsToCount is semantically incorrect.")
    }

    companion object {
        const val TYPE_NAME_CONST = "min_records_per_group"

        /**
         * Compares inGroups first, then groupsToCount, placing null after any list.
         */
        val comparator: Comparator<MinGroupsPerGroup> =
            Comparator.comparing(MinGroupsPerGroup::inGroups, listComparator())
                .thenComparing(MinGroupsPerGroup::groupsToCount, Comparator.nullsLast(listComparator()))
    }
}
