package com.fentatro.valrevo.vdjaligners

import com.fentatro.core.sequence.NSQTuple
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.search.AlignmentListener
import com.fentatro.search.GeneAlignmentHit
import com.fentatro.search.GeneHit
import com.fentatro.valrevo.basictypes.VDJCAlignments
import com.fentatro.valrevo.basictypes.VDJCHit
import io.lorvivel.core.Chains
import io.lorvivel.core.GeneType
import io.lorvivel.core.VDJCGene
import java.util.EnumMap

/**
 * Aligns reads on the genes added with [addGene]: subclasses build their gene aligners once, in
 * [initialize] (run by [ensureInitialized] before the first read), then [align] each read tuple,
 * reporting what happened to the [listener].
 */
abstract class VDJCAligner(val parameters: VDJCAlignerParameters) {
    /** The genes of each type, in the order added. */
    val genesByType: EnumMap<GeneType, MutableList<VDJCGene>> =
        EnumMap<GeneType, MutableList<VDJCGene>>(GeneType::class.java).apply {
            for (type in GeneType.entries) put(type, ArrayList())
        }

    /** All genes, in the order added. */
    val usedGenes: MutableList<VDJCGene> = ArrayList()

    /** Whether the aligner was initialized (no genes may be added then). */
    @Volatile
    var valid = false
        private set

    protected var listener: AlignmentListener? = null

    /** A copy of an initialized aligner: the genes of each type and the D genes. */
    protected constructor(parameters: VDJCAlignerParameters, map: EnumMap<GeneType, List<VDJCGene>>, list: List<VDJCGene>) : this(parameters) {
        for ((type, genes) in map) {
            genesByType[type]!!.addAll(genes)
            usedGenes.addAll(genes)
        }
        if (map[GeneType.Diversity].isNullOrEmpty()) {
            genesByType[GeneType.Diversity]!!.addAll(list)
            usedGenes.addAll(list)
        }
        valid = true
    }

    /** The same as [genesByType]. */
    val geneMap: Map<GeneType, List<VDJCGene>> get() = genesByType

    val diversityGenes: List<VDJCGene> get() = genesByType[GeneType.Diversity]!!

    fun diversityGenes(): List<VDJCGene> = diversityGenes

    fun diversityGeneList(): List<VDJCGene> = diversityGenes

    /** Adds a gene; returns its index among all genes. */
    open fun addGene(gene: VDJCGene): Int {
        check(!valid) { "Aligner is already initialized." }
        genesByType[gene.geneType]!!.add(gene)
        usedGenes.add(gene)
        return usedGenes.size - 1
    }

    @Synchronized
    fun ensureInitialized() {
        if (!valid) {
            initialize()
            valid = true
        }
    }

    /** Builds what aligning needs; by default [init]. */
    protected open fun initialize() = init()

    protected open fun init() {}

    /** The alignments of the tuple, or null when it does not align. */
    open fun align(tuple: NSQTuple): VDJCAlignments? {
        ensureInitialized()
        return alignTuple(tuple)
    }

    protected open fun alignTuple(tuple: NSQTuple): VDJCAlignments? =
        throw UnsupportedOperationException("${javaClass.simpleName} aligns by align()")

    open fun setEventsListener(listener: AlignmentListener) {
        this.listener = listener
    }

    fun getEventsListener(): AlignmentListener? = listener

    protected fun alignmentListener(): AlignmentListener? = listener

    protected fun onSuccessfulAlignment(result: VDJCAlignments) {
        listener?.onSuccessfulAlignment(result)
    }

    protected fun onFailedAlignment(cause: VDJCAlignmentFailCause, weight: Double) {
        listener?.onFailedAlignment(cause, weight)
    }

    /** The same as [onSuccessfulAlignment]. */
    protected fun recordAlignment(result: VDJCAlignments) = onSuccessfulAlignment(result)

    protected fun listenerOnAlignment(result: VDJCAlignments) = onSuccessfulAlignment(result)

    protected fun failAlignment(cause: VDJCAlignmentFailCause, weight: Double) = onFailedAlignment(cause, weight)

    /**
     * Called when the hits of [type] on one read were dropped as a chimera of two genes: reports it
     * to the listener.
     */
    protected fun realign(type: GeneType, alignments: VDJCAlignments) {
        listener?.onSegmentChimeraDetected(type, alignments)
    }

    companion object {
        /** The genes of the hits, as gene hits; none for null. */
        @JvmStatic
        fun toGeneHits(hits: Array<out GeneAlignmentHit<NucleotideSequence, VDJCGene>>?): Array<GeneHit> =
            hits?.map { hit -> GeneHit { hit.gene } }?.toTypedArray() ?: emptyArray()

        /** The chains of all the genes (where D genes may come from). */
        @JvmStatic
        fun combineHits(vHits: Array<out GeneHit>, jHits: Array<out GeneHit>, cHits: Array<VDJCHit>?): Chains =
            chainsOf(vHits).merge(chainsOf(jHits)).merge((cHits ?: emptyArray()).fold(Chains()) { acc, hit -> acc.merge(hit.gene.chains) })

        /** The chains of the genes of the hits. */
        @JvmStatic
        fun chainsOf(hits: Array<out GeneHit>): Chains = hits.fold(Chains()) { acc, hit -> acc.merge(hit.gene.chains) }
    }
}
