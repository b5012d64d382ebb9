/*
 * Passes only ITags items whose tag at tagIndex, converted to a nucleotide sequence, is accepted
 * by the matcher; a null conversion throws.
 */
package com.fentatro.search

import cc.redberry.primitives.Filter
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.mitool.refinement.ITags

class SequenceFilter(private val matcher: SequenceMatcher, private val tagIndex: Int) :
    Filter<Any> {
    override fun accept(obj: Any): Boolean {
        val tags = obj as ITags
        val match = AbstractPresetBundleRaw.toNucleotideSequence(tags.tags[tagIndex])!!
        return matcher.matches(match)
    }
}
