/*
 * Looks up a record's tag sequence in a map of sequences with quality and, on a hit, replaces that
 * tag in place with the qualified value and counts the match.
 */
package com.fentatro.search

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.sequence.IO
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.refinement.ITags

internal class QualityAttacher(
    private val qualityMap: Map<NucleotideSequence, NSequenceWithQuality>,
    private val tagIndex: Int,
    private val counter: IO
) : (ITags) -> Any? {
    override fun invoke(tags: ITags): Any? {
        val tagKey = AbstractPresetBundleRaw.toNucleotideSequence(tags.tags[tagIndex])!!
        val seqWithQ: NSequenceWithQuality? = qualityMap[tagKey]
        // Unmatched records yield null and leave both the tag and the counter untouched.
        if (seqWithQ == null) return null
        else {
            // The ITags object is changed in place, so the returned value is the input instance
            // itself.
            tags.tags[tagIndex] = SequenceQualityTagValue(seqWithQ)
            counter.matchedCount++
            return tags
        }
    }
}
