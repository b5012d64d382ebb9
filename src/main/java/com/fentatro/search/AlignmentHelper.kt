/*
 * Maps gene reference positions onto columns of an alignment and picks which target of a
 * FeatureRecord to align. AlignmentMapping holds per-column arrays for sequence, germline, gene
 * type and germline position. findPosition asks a locator for a point on each best hit,
 * indexOfGeneAt turns it into a column, and optional paddings shift that column into padded text.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.valrevo.basictypes.VDJCHit
import com.fentatro.util.BitArray

import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneType

import java.util.EnumMap

object AlignmentHelper {
    /**
     * Among columns of the given type, returns the first one with position >= i that comes after a
     * column with position < i, else -1. For example, positions [3,5,7] with i=5 give 1, but
     * positions [5,7] with i=5 give -1.
     */
    internal fun findPositionIndex(positions: IntArray, types: Array<GeneType>, i: Int, type: GeneType): Int {
        var found = false
        positions.indices.forEach { index ->
            if (types[index] == type) {
                if (positions[index] < i) found = true
                if (found && positions[index] >= i) {
                    return index
                }
            }
        }
        return -1
    }

    /**
     * Prefers the first target whose partitioning has CDR3. Otherwise it picks the target with the
     * largest summed alignment length over the best hits, keeping the earliest on ties. Because
     * total starts at 0, above -1, the result is -1 only when there are no targets.
     */
    fun findCdr3OrLongestIndex(f: FeatureRecord): Int {
        f.targets.indices.forEach { index ->
            if (f.partitionedTargets()[index].partitioning.isAvailable(GeneFeature.CDR3)) return index
        }
        var bestIndex = -1
        var bestLength = -1
        f.targets.indices.forEach { index ->
            var total = 0
            for (type in GeneType.VDJC_REFERENCE) {
                val seq = f.bestHit(type)?.alignments?.get(index)?.range
                if (seq == null) continue
                total += seq.length()
            }
            if (total > bestLength) {
                bestLength = total
                bestIndex = index
            }
        }
        return bestIndex
    }

    fun indexOfGeneAt(positions: IntArray, types: Array<GeneType>, i: Int, type: GeneType) = findPositionIndex(positions, types, i, type)

    class AlignmentMapping(
        private val bestHits: EnumMap<GeneType, VDJCHit?>,
        private val sequence: String,
        internal val germline: String,
        private val geneTypes: Array<GeneType>,
        private val germlinePositions: IntArray,
        match: BitArray,
        internal val paddings: List<Padding>?
    ) {
        // All per-column inputs must have equal length, or construction throws
        // IllegalArgumentException. This runs before ranges is built.
        init {
            require(sequence.length == germline.length)
            require(germline.length == geneTypes.size)
            require(geneTypes.size == germlinePositions.size)
            require(germlinePositions.size == match.size())
        }

        fun toPaddedString(s: String): String? = if (paddings == null) null else Padding.applyTo(paddings, s)
        // Adds the lengths of paddings before i and stops at the first one at or after i, so
        // paddings must be sorted by position. For example, paddings (2, length 3) and (6, length
        // 1) move 5 to 8. Returns -1 when there are no paddings.
        fun toPaddedPosition(i: Int): Int {
            var index = i
            if (paddings == null) return -1
            paddings.forEach { padding ->
                if (padding.position < i) index += padding.length
                else return index
            }
            return index
        }

        fun getSequence(withPadding: Boolean): String? = if (withPadding) toPaddedString(sequence) else sequence
        private fun getPosition(type: GeneType, position: Int, padded: Boolean): Int {
            val index = indexOfGeneAt(germlinePositions, geneTypes, position, type)
            if (index == -1) return -1
            return if (padded) toPaddedPosition(index) else index
        }

        // The first best hit, in VDJC_REFERENCE order, whose locator result is not -1 decides the
        // answer. Its column lookup can still give -1.
        fun findPosition(locator: AlignmentPositions.PointLocator, padded: Boolean): Int {
            for (type in GeneType.VDJC_REFERENCE) {
                val maybeBestHitPosition = bestHits[type]
                if (maybeBestHitPosition != null) {
                    val points = maybeBestHitPosition.gene.referencePoints as Partitioning
                    val position = locator.locate(points, maybeBestHitPosition.feature)
                    if (position != -1) {
                        return getPosition(type, position, padded)
                    }
                }
            }
            return -1
        }

        internal val ranges: EnumMap<GeneType, Range>

        // Builds a half-open column span for each gene type; [V,V,J,J,J] gives V 0..2 and J 2..5.
        // Absent types get no entry.
        init {
            val m2 = EnumMap<GeneType, Range>(GeneType::class.java)
            for (type in GeneType.VDJC_REFERENCE) {
                var start = -1
                var end = -1
                geneTypes.indices.forEach { index ->
                    if (geneTypes[index] == type) {
                        if (start == -1) start = index
                        end = index
                    }
                }
                if (start != -1) m2[type] = Range(start, end + 1)
            }
            ranges = m2
        }
    }
}
