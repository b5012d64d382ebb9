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

    /** Position of the point, or -1 when its basic point is not known. */
    fun getPosition(point: ReferencePoint): Int {
        val position = points[point.basicPoint.index]
        return if (position < 0) -1 else position + point.offset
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
