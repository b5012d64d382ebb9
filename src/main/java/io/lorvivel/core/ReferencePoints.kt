package io.lorvivel.core

import com.fentatro.core.Range
import com.fentatro.search.Partitioning

/**
 * Positions of the anchor points in a sequence: [points] holds one position per
 * [BasicReferencePoint] (by index), -1 where the point is not known. A point with an offset lies
 * that many nucleotides after its basic point.
 */
class ReferencePoints(points: IntArray) : Partitioning {
    val points: IntArray = points.clone()

    init {
        require(points.size == BasicReferencePoint.entries.size) { "Wrong number of points: ${points.size}" }
    }

    fun referencePointFromIndex(index: Int) = ReferencePoint(BasicReferencePoint.entries[index])

    /** Number of basic points (known or not); indices for [referencePointFromIndex] run below it. */
    fun pointsCount(): Int = points.size

    /** True when the known points go down along the sequence (a gene read on the other strand). */
    val isReversed: Boolean
        get() {
            val known = points.filter { it >= 0 }
            return known.size >= 2 && known.first() > known.last()
        }

    /**
     * These points in the coordinates of [range], counted from its far end if it is reversed;
     * points outside the range become unknown.
     */
    fun relative(range: Range): ReferencePoints = ReferencePoints(IntArray(points.size) {
        val p = points[it]
        when {
            p < 0 || p < range.lower || p > range.upper -> -1
            range.isReverse -> range.upper - p
            else -> p - range.lower
        }
    })

    /** Position of the point, or -1 when its basic point is not known. */
    fun getPosition(point: ReferencePoint): Int {
        val position = points[point.basicPoint.index]
        return if (position < 0) -1 else position + point.offset
    }

    /**
     * Reading frame of [feature]: counted from its first point when that lies in V (V anchors are
     * in frame), else from its last point (J and C anchors are in frame); null for a non-coding
     * feature. A point's offset shifts the frame by its remainder of 3.
     */
    fun getTranslationParameters(feature: GeneFeature): com.fentatro.core.sequence.TranslationParameters? {
        if (GeneFeature.getCodingGeneFeature(feature) == null) return null
        val first = feature.firstPoint
        return if (first.geneType == GeneType.Variable)
            com.fentatro.core.sequence.TranslationParameters.fromLeft(Math.floorMod(-first.offset, 3))
        else
            com.fentatro.core.sequence.TranslationParameters.fromRight(Math.floorMod(feature.lastPoint.offset, 3))
    }

    /** The feature from the first to the last known point. */
    val wrappingGeneFeature: GeneFeature
        get() {
            val known = points.indices.filter { points[it] >= 0 }
            require(known.size >= 2) { "Less than two known reference points" }
            return GeneFeature(referencePointFromIndex(known.first()), referencePointFromIndex(known.last()))
        }

    override fun getRange(feature: GeneFeature): Range? {
        require(!feature.isComposite) { "Composite feature $feature has several ranges" }
        return getRanges(feature)?.single()
    }

    override fun getRanges(feature: GeneFeature): List<Range>? = feature.regions.map {
        val begin = getPosition(it.begin)
        val end = getPosition(it.end)
        if (begin < 0 || end < 0 || begin > end) return null
        Range(begin, end)
    }

    override fun equals(other: Any?) = other is ReferencePoints && other.points.contentEquals(points)

    override fun hashCode() = points.contentHashCode()

    override fun toString() = points.indices.filter { points[it] >= 0 }
        .joinToString(", ", "{", "}") { "${referencePointFromIndex(it)}=${points[it]}" }
}
