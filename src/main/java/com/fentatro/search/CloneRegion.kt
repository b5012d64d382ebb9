/*
 * Cuts a clone's sequence to the part between given V and J boundary positions. It turns each
 * boundary into a count of letters dropped from that end, using the gene's aligned range and its
 * indel length change. A comparator orders regions by sort key, then by wrapper.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.trees.CloneWrapper
import com.fentatro.valrevo.util.VJPair
import com.fentatro.search.CloneData.CloneInfo
import io.lorvivel.core.GeneType
import java.util.Comparator

class CloneRegion(val info: CloneInfo, val wrapper: CloneWrapper) {
    fun trimmedSequence(pair: VJPair<Int>): NucleotideSequence {
        val lengths = info.mutationsWithRanges.map { (mutations, range) -> range.length() + mutations.lengthDelta }

        // How far each boundary lies beyond its gene's aligned range, zero when it falls inside;
        // e.g. a V upper of 300 and pair.v of 310 give a V trim of 10.
        val trims = VJPair(
            (pair.v - info.mutationsWithRanges.v.second.upper).coerceAtLeast(0),
            (info.mutationsWithRanges.j.second.lower - pair.j).coerceAtLeast(0)
        )

        val sequence = info.sequence

        // Inside the gene only the cut part counts: V keeps its range lower up to pair.v, J keeps
        // pair.j up to its upper end; e.g. V range 0..300 with pair.v 290 drops 290 letters plus
        // the indel deltas there.
        val leftLengthPair = VJPair.byGeneType { type: GeneType ->
            if (trims[type] > 0)
                trims[type] + lengths[type] // whole gene length plus trim
            else
                info.mutationsWithRanges[type].let { (mutations, range) ->
                    //we cut some part from gene
                    val cutRange = if (type == GeneType.Joining) range.setLower(pair[type]) else range.setUpper(pair[type])
                    // Only indels inside the cut range shift the position, so mutations outside the
                    // cut range are ignored.
                    val newLen = cutRange.length() + MutationIterables.extractWithinRange(mutations, cutRange, false).lengthDelta
                    newLen
                }
        }

        var range = Range(leftLengthPair.v, sequence.size() - leftLengthPair.j)

        //clone is shorter than VJ
        if (range.isReverse)
            range = Range(0, 0)

        //adjusting for insertions and deletions
        if (range.lower < 0)
            range = range.setLower(0)
        if (range.upper > sequence.size())
            range = range.setUpper(sequence.size())

        return sequence.getRange(range)
    }

    companion object {
        @JvmStatic
        val comparator: Comparator<CloneRegion> =
            Comparator
                .comparingInt<CloneRegion> { it.info.sortKey() }
                .thenComparing<CloneWrapper>({ it.wrapper }, CloneWrapper.comparator)
    }
}
