package com.fentatro.search

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.mitool.tag.TagInfo
import io.lorvivel.core.GeneType
import io.lorvivel.core.VDJCGene

/**
 * An exported object that carries tags and gene hits (a clone or an alignment).
 */
interface TagRecord {
    /** The genes hit of [type], best first; empty when none. */
    fun genesOf(type: GeneType): List<VDJCGene>

    /** The sequence of the feature with its quality, or null when the record does not cover it. */
    fun featureSequence(feature: io.lorvivel.core.GeneFeature): NSequenceWithQuality?

    /** The record's tag values. */
    val ranks: TagRanks

    /** The value of the tag, or null when the record has none. */
    fun tagValue(tag: TagInfo): TagValue? = ranks.rankOf(tag)
}

/** Tag values of a record, by tag. */
fun interface TagRanks {
    fun rankOf(tag: TagInfo): TagValue?
}
