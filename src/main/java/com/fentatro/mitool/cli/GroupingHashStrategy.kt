/*
 * Hashes and compares records by the keys of their grouping tags, taken in groupingTags order.
 */
package com.fentatro.mitool.cli

import com.google.common.hash.Hashing
import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.search.HashStrategy
import com.fentatro.search.Rank
import com.fentatro.util.listComparator

class GroupingHashStrategy(
    comparator: Comparator<Rank>,
    private val groupingTags: List<TagInfo>
) : HashStrategy {

    override val propertyComparator = comparator.listComparator()

    override fun hashCode(entity: Any): Int {
        val record = entity as MicRecord
        val property = groupingTags.map { record.tags.values[it.index].key() }
        // Each key's hashCode goes into murmur3 as one int, so equal key lists give equal hashes.
        // The hasher is sized at four bytes per tag.
        val hasher = Hashing.murmur3_32_fixed().newHasher(4 * property.size)
        property.forEach { hasher.putInt(it.hashCode()) }
        return hasher.hash().hashCode()
    }

    override fun property(entity: Any): List<Rank> {
        val record = entity as MicRecord
        // Builds the same key list that hashCode hashes, so records with equal properties also
        // hash alike.
        return groupingTags.map { record.tags.values[it.index].key() }
    }
}
