package com.fentatro.valrevo.basictypes

import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.search.GroupableClone
import com.fentatro.valrevo.basictypes.tag.TagCount
import com.fentatro.valrevo.util.VJPair
import io.lorvivel.core.Chains
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneType
import io.lorvivel.core.VDJCGeneId

/**
 * A clonotype: its assembled target sequences [targets], its gene hits, its tag counts [tags], its
 * read count, its id and the cell group [group] it was put into (null before grouping). [features]
 * holds the sequence of each assembled gene feature.
 */
class Clone @JvmOverloads constructor(
    @JvmField val targets: Array<NSequenceWithQuality>,
    private val hits: Map<GeneType, Array<VDJCHit>>,
    override val tags: TagCount,
    private val readCount: Double,
    private val cloneId: Int,
    @JvmField val group: Int?,
    private val features: Map<GeneFeature, NSequenceWithQuality> = emptyMap()
) : GroupableClone<Clone> {
    override val id: Int get() = cloneId

    /** Hits of the gene type in the order given; empty when the type has none. */
    fun getHits(type: GeneType): Array<VDJCHit> = hits[type] ?: emptyArray()

    /** The hit with the highest score, or null without hits of the type. */
    fun getBestHit(type: GeneType): VDJCHit? = getHits(type).maxByOrNull { it.score }

    fun getFeature(feature: GeneFeature): NSequenceWithQuality? = features[feature]

    /** Whether the sequence of the feature was assembled. */
    override fun hasFeature(feature: GeneFeature): Boolean = feature in features

    /**
     * Whether the feature lies inside one region of an assembled feature, so its sequence is
     * covered though not stored on its own.
     */
    override fun coversFeature(feature: GeneFeature): Boolean = !feature.isComposite && features.keys.any { available ->
        available.regions.any { it.begin <= feature.firstPoint && feature.lastPoint <= it.end }
    }

    /** The nucleotide sequence of the feature, or null when it was not assembled. */
    fun getFeatureSequence(feature: GeneFeature): NucleotideSequence? = getFeature(feature)?.sequence

    /** Number of distinct tag prefixes up to and including [tag]. */
    fun uniqueTagCount(tag: TagInfo): Int = tags.uniqueCount(tag.index + 1)

    /** Whether the clone was put into a cell group. */
    fun hasGroup(): Boolean = group != null

    /** Read count. */
    val count: Double get() = readCount

    /** The set the clone belongs to; copies made by [withGroup] and [withCount] belong to none. */
    var parentCloneSet: CloneSet? = null
        internal set

    /** The clone's share of the reads of its set; NaN outside a set. */
    val fraction: Double get() = parentCloneSet?.let { readCount / it.totalCount } ?: Double.NaN

    /**
     * The chains of the best V and J genes that both share; with only one of them, its chains;
     * without both, no chains.
     */
    override val chains: Chains
        get() {
            val v = getBestHit(GeneType.Variable)?.gene?.chains
            val j = getBestHit(GeneType.Joining)?.gene?.chains
            return when {
                v != null && j != null -> Chains(v.items intersect j.items).takeIf { it.items.isNotEmpty() } ?: v
                else -> v ?: j ?: Chains(emptySet())
            }
        }

    /** A clone is functional when its CDR3 was assembled, is in frame and has no stop codon. */
    override val isNonFunctional: Boolean
        get() {
            val cdr3 = getFeatureSequence(GeneFeature.CDR3) ?: return true
            if (cdr3.size() % 3 != 0) return true
            return AminoAcidSequence.translate(cdr3, 0).numberOfStops() > 0
        }

    override val vjGenes: VJPair<VDJCGeneId> get() = VJPair.byGeneType { getBestHit(it)!!.gene.id }

    override fun withGroup(group: Int): Clone = Clone(targets, hits, tags, readCount, cloneId, group, features)

    override fun withCount(tags: TagCount): Clone {
        val before = this.tags.tuples().sumOf { this.tags.countOf(it) }
        val after = tags.tuples().sumOf { tags.countOf(it) }
        val newCount = if (before > 0.0) readCount * after / before else readCount
        return Clone(targets, hits, tags, newCount, cloneId, group, features)
    }

    override fun toString(): String = "Clone(id=$cloneId, count=$readCount, group=$group)"
}
