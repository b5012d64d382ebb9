/*
 * Builds and holds the batch aligners for V, J and C references plus an optional D aligner, and
 * derives per-chain bit masks over each aligner's references. init first builds the aligners from
 * the parameters and the genes to align. Only then does it ask each aligner for one filter per
 * chain, so the masks depend on aligners that already hold their references. The bitsFor methods
 * turn hits, segments or a Chains set into one mask by OR-ing the stored per-chain arrays. They
 * return null when chimeras are allowed or there is nothing to restrict. The second constructor
 * takes all of these parts prebuilt instead.
 */
package com.fentatro.qc

import com.fentatro.core.alignment.batch.BatchAlignerWithBaseParameters
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.vdjaligners.KGeneAlignmentParameters
import com.fentatro.valrevo.vdjaligners.VDJCAligner
import com.fentatro.valrevo.vdjaligners.VDJCAlignerParameters
import com.fentatro.util.BitArray

import io.lorvivel.core.Chains
import io.lorvivel.core.GeneType
import io.lorvivel.core.VDJCGene

import java.util.EnumMap
import java.util.HashMap

/**
 * Base class for V(D)J(C) aligner.
 */
abstract class BaseVDJCAligner : VDJCAligner {

    /**
     * Set only by the second constructor or by init; reading it before either throws, since
     * lateinit has no default value.
     */
    @Volatile
    lateinit var variableAligner: BatchGeneAligner<NucleotideSequence, VDJCGene, out AlignerHit<NucleotideSequence, VDJCGene>>
        private set

    @Volatile
    lateinit var joiningAligner: BatchGeneAligner<NucleotideSequence, VDJCGene, out AlignerHit<NucleotideSequence, VDJCGene>>
        private set

    /**
     * Contains bitArrays for all chains (Chain, Set of genes with this chain)
     */
    @Volatile
    protected var chainBitArrays: EnumMap<GeneType, HashMap<String, BitArray>>? = null
        private set

    /**
     * Stays null when there are no D aligner parameters or no D genes to align.
     */
    @Volatile
    protected var diversityAligner: DiversityAligner? = null

    /**
     * Null when C has no aligner parameters or no genes; getAligner then yields null, and the C
     * entry of chainBitArrays becomes an empty map.
     */
    @Volatile
    protected var constantAligner: BatchGeneAligner<NucleotideSequence, VDJCGene, out AlignerHit<NucleotideSequence, VDJCGene>>? = null

    /**
     * The !! makes a null parameters argument fail here with a NullPointerException.
     */
    constructor(parameters: VDJCAlignerParameters?) : super(parameters!!)

    /**
     * Only copies the given components into the fields; nothing is built here, and the chain masks
     * are stored as passed.
     */
    constructor(parameters: VDJCAlignerParameters,
                genesToAlign: EnumMap<GeneType, List<VDJCGene>>, usedGenes: List<VDJCGene>,
                DA: DiversityAligner?, chainBitArrays: EnumMap<GeneType, HashMap<String, BitArray>>?,
                VA: BatchGeneAligner<NucleotideSequence, VDJCGene, out AlignerHit<NucleotideSequence, VDJCGene>>,
                JA: BatchGeneAligner<NucleotideSequence, VDJCGene, out AlignerHit<NucleotideSequence, VDJCGene>>,
                constantAligner: BatchGeneAligner<NucleotideSequence, VDJCGene, out AlignerHit<NucleotideSequence, VDJCGene>>?) : super(parameters, genesToAlign, usedGenes) {
        this.diversityAligner = DA
        this.chainBitArrays = chainBitArrays
        this.variableAligner = VA
        this.joiningAligner = JA
        this.constantAligner = constantAligner
    }

    /**
     * Returns null when the type has no aligner parameters or an empty gene list; a type with no
     * entry in genesToAlign throws from the !! instead.
     */
    private fun buildAligner(geneType: GeneType): BatchGeneAligner<NucleotideSequence, VDJCGene, out AlignerHit<NucleotideSequence, VDJCGene>>? {
        val alignerParameters = parameters.getVJCGeneAlignerParameters(geneType)
        val genes = genesToAlign[geneType]!!
        if (alignerParameters == null || genes.isEmpty())
            return null

        val batchAligner: BatchGeneAligner<NucleotideSequence, VDJCGene, out AlignerHit<NucleotideSequence, VDJCGene>> =
                toBatchAligner(alignerParameters).createAligner()
        val geneFeature = alignerParameters.getGeneFeatureToAlign()

        // The batch aligner is wrapped in ForcedRealignmentAligner when either force-realignment
        // trigger is set; otherwise the plain aligner is used.
        val floatingLeft: BatchGeneAligner<NucleotideSequence, VDJCGene, out AlignerHit<NucleotideSequence, VDJCGene>> = if (alignerParameters.getLeftForceRealignmentTrigger() != null || alignerParameters.getRightForceRealignmentTrigger() != null)
            ForcedRealignmentAligner(batchAligner, alignerParameters.getLeftForceRealignmentTrigger(), alignerParameters.getRightForceRealignmentTrigger(), geneFeature)
        else
            batchAligner

        // Each gene is registered with the sequence of the configured gene feature as the
        // reference and the gene itself as the payload, through the wrapper when there is one.
        for (gene in genes) {
            val sequence = gene.getFeature(geneFeature)
            floatingLeft.addReference(sequence, gene)
        }

        return floatingLeft
    }

    /**
     * Open so subclasses can supply other batch parameters; the default cast throws
     * ClassCastException if the parameters are of another type.
     */
    protected open fun toBatchAligner(geneAlignerParameters: KGeneAlignmentParameters): BatchAlignerWithBaseParameters = geneAlignerParameters.getParameters() as BatchAlignerWithBaseParameters

    protected fun getAligner(geneType: GeneType): BatchGeneAligner<NucleotideSequence, VDJCGene, out AlignerHit<NucleotideSequence, VDJCGene>>? = when (geneType) {
        GeneType.Variable -> variableAligner
        GeneType.Joining -> joiningAligner
        GeneType.Constant -> constantAligner
        else -> null
    }

    protected fun bitsForSegments(type: GeneType, segments: List<AlignerHit<*, out VDJCGene>>?): BitArray? {
        // Null when chimeras are allowed or the list is null or empty; otherwise the payload
        // genes' chains are merged into one set, so reduce never sees an empty list.
        if (parameters.isAllowChimeras || segments.isNullOrEmpty()) return null
        return buildChainBits(type, segments.map { it.getPayload().chains }.reduce { x, y -> x.merge(y) })
    }

    protected fun bitsForSegmentPair(type: GeneType, v: List<AlignerHit<*, out VDJCGene>>?,
                                     j: List<AlignerHit<*, out VDJCGene>>?): BitArray? {
        if (parameters.isAllowChimeras) return null
        // Both masks are looked up under the same gene type and then OR-ed; a null side leaves the
        // other side as it is.
        return unionBits(bitsForSegments(type, v), bitsForSegments(type, j))
    }

    protected fun bitsForHits(type: GeneType, hits: Array<GeneHit>?): BitArray? {
        if (parameters.isAllowChimeras || hits.isNullOrEmpty()) return null
        return buildChainBits(type, hits.map { it.gene.chains }.reduce { x, y -> x.merge(y) })
    }

    protected fun bitsForHitPair(type: GeneType, v: Array<GeneHit>, j: Array<GeneHit>): BitArray? {
        if (parameters.isAllowChimeras) return null
        return unionBits(bitsForHits(type, v), bitsForHits(type, j))
    }

    /**
     * Null acts as an absent side; when both are present, b1 is cloned first, so neither input
     * array is changed.
     */
    private fun unionBits(b1: BitArray?, b2: BitArray?): BitArray? = when {
        b1 == null -> b2
        b2 == null -> b1
        else -> {
            val r = b1.clone()
            r.or(b2)
            r
        }
    }

    protected fun bitsForChains(type: GeneType, chains: Chains): BitArray? {
        // Chains.ALL gives null, as allowed chimeras do, rather than a mask that covers every
        // chain.
        if (parameters.isAllowChimeras || chains == Chains.ALL) return null
        return buildChainBits(type, chains)
    }

    /**
     * Copy-on-write: with one chain, the stored array itself is returned uncopied, and only a
     * second chain triggers a clone before OR-ing. For chains A and B, the result is a clone of
     * A's bits OR-ed with B's bits, so this method never changes the arrays inside chainBitArrays.
     * An empty Chains gives null.
     */
    private fun buildChainBits(type: GeneType, chains: Chains): BitArray? {
        val i = chains.iterator()
        var result: BitArray? = null
        var mutable = false
        while (i.hasNext()) {
            val chain = i.next()
            if (result == null) result = chainBitArrays!![type]!![chain]
            else {
                if (!mutable) {
                    result = result.clone()
                    mutable = true
                }
                result.or(chainBitArrays!![type]!![chain])
            }
        }
        return result
    }

    override fun init() {
        // The D aligner is built only when D parameters exist and the D gene list is present and
        // non-empty.
        val dAlignerParameters = parameters.dAlignerParameters
        if (dAlignerParameters != null) {
            val genes = genesToAlign[GeneType.Diversity]
            if (genes != null && !genes.isEmpty())
                diversityAligner = DiversityAligner(dAlignerParameters, genes)
        }
        // The !! makes init fail when V has no aligner parameters or no genes.
        this.variableAligner = buildAligner(GeneType.Variable)!!
        // The J result is always wrapped, even when buildAligner returned null, so joiningAligner
        // itself is set to a non-null AlignerWrapper.
        this.joiningAligner = AlignerWrapper(buildAligner(GeneType.Joining), 0.6f)
        this.constantAligner = buildAligner(GeneType.Constant)

        // Union of the chains of all used genes; only these chains get masks.
        var chains = Chains()
        for (gene in usedGenes)
            chains = chains.merge(gene.chains)

        // Runs after the three aligners are assigned, because getAligner reads those fields to
        // create the filters.
        chainBitArrays = EnumMap(GeneType::class.java)

        //building chain-gene dependency
        for (geneType in GeneType.VJC_REFERENCE) {
            val map = HashMap<String, BitArray>()
            for (chain in chains) {
                val aligner = getAligner(geneType)
                if (aligner != null)
                    // Each chain's mask comes from createFilter with a ChainsGeneFilter for that
                    // chain; a type without an aligner gets an empty map.
                    map.put(chain, aligner.createFilter(ChainsGeneFilter(chain)))
            }
            chainBitArrays!!.put(geneType, map)
        }
    }
}
