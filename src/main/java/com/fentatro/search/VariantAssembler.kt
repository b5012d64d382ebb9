package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.SequenceQuality
import com.fentatro.mitool.repertoire.container.AlignedFragment
import com.fentatro.mitool.repertoire.container.Parent
import com.fentatro.mitool.repertoire.container.Variant
import com.fentatro.mitool.tag.TagInfo
import com.fentatro.mitool.tag.TagType
import com.fentatro.mitool.tag.TagsInfo

/**
 * Collapses aligned fragments into nucleotide variants: fragments of one parent that cover the same
 * parent span with the same mutations form one variant. A variant's sequence is the aligned part of
 * the reads, its quality the per-position maximum over its reads, its read count the sum of the
 * fragment weights and its molecule count the number of distinct molecule (UMI) tag values.
 *
 * Gates (a negative value turns a gate off), applied in this order:
 * - [minVariantQuality]: a variant whose lowest position quality is below it is dropped;
 * - [minVariantReads]: a variant with fewer reads is dropped.
 */
class VariantAssembler(
    parents: List<Parent>,
    private val minVariantQuality: Int,
    private val minVariantReads: Int,
    private val moleculeTags: MoleculeTags,
) {
    /** Parent ids in header order; variants are output in this order. */
    private val parentOrder: Map<String, Int> =
        parents.withIndex().associate { (i, p) -> p.id to i }

    private val groups = LinkedHashMap<VariantId, Group>()
    private var totalReads = 0L

    fun add(fragment: AlignedFragment) {
        require(fragment.parentId in parentOrder) { "Fragment aligned to unknown parent '${fragment.parentId}'" }
        val alignment = fragment.alignment
        val id = VariantId(fragment.parentId, alignment.sequence1Range, alignment.mutations)
        val seq = fragment.seq.getRange(alignment.sequence2Range)
        groups.getOrPut(id) { Group(seq.sequence, seq.quality.size()) }
            .add(seq.quality, fragment.weight, moleculeTags.keyOf(fragment))
        totalReads += fragment.weight
    }

    /** Applies the gates to everything added so far. */
    fun assemble(): VariantAssemblyResult {
        var qualityFilteredReads = 0L
        var qualityFilteredVariants = 0L
        var readsFilteredByCount = 0L
        var variantsFilteredByCount = 0L
        val variants = ArrayList<Variant>()
        for ((id, group) in groups) {
            val quality = group.quality.quality
            if (minVariantQuality >= 0 && quality.size() > 0 && quality.minValue() < minVariantQuality) {
                qualityFilteredReads += group.reads
                qualityFilteredVariants++
                continue
            }
            if (minVariantReads >= 0 && group.reads < minVariantReads) {
                readsFilteredByCount += group.reads
                variantsFilteredByCount++
                continue
            }
            variants += Variant(
                variantKey = AaKeyHasher.hashText("${id.parentId}|${id.range.lower}|${group.sequence}"),
                parentId = id.parentId,
                ntSeq = NSequenceWithQuality(group.sequence, quality),
                ntMutations = id.mutations,
                readCount = group.reads,
                moleculeCount = group.molecules?.size?.toLong(),
            )
        }
        // Parent order, then the most abundant first; the key makes the order total.
        variants.sortWith(compareBy<Variant> { parentOrder.getValue(it.parentId) }
            .thenByDescending { it.readCount }
            .thenBy { it.variantKey })
        return VariantAssemblyResult(
            variants, totalReads, qualityFilteredReads, qualityFilteredVariants,
            readsFilteredByCount, variantsFilteredByCount,
        )
    }

    private data class VariantId(val parentId: String, val range: Range, val mutations: Mutations<NucleotideSequence>)

    private class Group(val sequence: NucleotideSequence, length: Int) {
        val quality = MaxQualityAccumulator(length)
        var reads = 0L
        var molecules: MutableSet<List<Any>>? = null

        fun add(q: SequenceQuality, weight: Long, molecule: List<Any>?) {
            quality.accumulate(q)
            reads += weight
            if (molecule != null) (molecules ?: HashSet<List<Any>>().also { molecules = it }).add(molecule)
        }
    }

    /** The Molecule-type tags of a tag schema; a fragment's molecule is the tuple of their values. */
    class MoleculeTags(private val tags: List<TagInfo>) {
        /** Values of the molecule tags (sequences without quality), or null when there are none. */
        fun keyOf(fragment: AlignedFragment): List<Any>? =
            if (tags.isEmpty()) null else tags.map { fragment.tags[it].key() }
    }

    companion object {
        @JvmStatic
        fun fromSchema(tagsInfo: TagsInfo): MoleculeTags = MoleculeTags(tagsInfo.allTagsOfType(TagType.Molecule))
    }
}

/**
 * Outcome of [VariantAssembler.assemble]: the kept variants, the reads of all fragments added
 * (weights), and what each gate dropped.
 */
class VariantAssemblyResult(
    val variants: List<Variant>,
    val totalReads: Long,
    /** Reads in the variants dropped by the quality gate. */
    val qualityFilteredReads: Long,
    /** Variants dropped by the quality gate. */
    val qualityFilteredVariants: Long,
    /** Reads in the variants dropped by the read-count gate. */
    val readsFilteredByCount: Long,
    /** Variants dropped by the read-count gate. */
    val variantsFilteredByCount: Long,
)
