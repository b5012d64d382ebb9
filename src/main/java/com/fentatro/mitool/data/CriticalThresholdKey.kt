/*
 * Marks the keys that thresholds are stored under, serialized polymorphically with a "type" name
 * property.
 */
package com.fentatro.mitool.data

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fentatro.search.DataClass
import com.fentatro.util.KObjectMapperProvider

@DataClass(polymorphic = true, mapperProvider = KObjectMapperProvider::class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
sealed interface CriticalThresholdKey {
    companion object {
        /**
         * Orders keys by delegating to the subtype comparator; both when blocks cover only
         * MinGroupsPerGroup, so the comparison rests entirely on that class's ordering.
         */
        val comparator: Comparator<CriticalThresholdKey> = Comparator { key, other ->
            when (key) {
                is MinGroupsPerGroup ->
                    when (other) {
                        is MinGroupsPerGroup -> MinGroupsPerGroup.comparator.compare(key, other)
                    }
            }
        }
    }
}
