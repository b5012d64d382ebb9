/*
 * Builds and holds the per-type gene aligners and, from them, per-chain bit masks over the genes
 * that restrict later alignment to the chains already seen in hits. Either init fills everything
 * from the parameters and the genes grouped by type, or the second constructor takes ready-made
 * aligners and masks. The V, J and C aligners come from buildAligner and the D aligner from its
 * own parameters, and chainsMasks is filled last from the V, J and C aligners. The mask helpers
 * merge the chains of hit genes, look up one cached mask per chain and OR the masks together. They
 * return null when chimeras are allowed or nothing is known.
 */
package com.fentatro.search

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

/** Base aligner holding the D, V, J and C gene aligners and the per-chain gene masks. */
abstract class VDJCAlignerBase : VDJCAligner {

    /** Gene aligners  */
    @Volatile
    protected var diversityAligner: DiversityAligner? = null

    /**
     * Keyed by gene type, then by chain name. It stays null until init runs unless the constructor
     * supplies it, and the mask helpers below then fail on the !! access.
     */
    @Volatile
    protected var chainsMasks: EnumMap<GeneType, HashMap<String, BitArray>>? = null
        private set

    @Volatile
    lateinit var variableAligner: GeneAligner<NucleotideSequence, VDJCGene, *>
        private set

    @Volatile
    lateinit var joiningAligner: GeneAligner<NucleotideSequence, VDJCGene, *>
        private set

    @Volatile
    internal var constantAligner: GeneAligner<NucleotideSequence, VDJCGene, *>? = null

    /**
     * A null parameters object fails here with NullPointerException, and the aligners stay unset
     * until init.
     */
    constructor(parameters: VDJCAlignerParameters?) : super(parameters!!)

    constructor(
        parameters: VDJCAlignerParameters,
        map: EnumMap<GeneType, List<VDJCGene>>,
        list: List<VDJCGene>,
        diversityAligner: DiversityAligner?,
        chainsMasks: EnumMap<GeneType, HashMap<String, BitArray>>?,
        variableAligner: GeneAligner<NucleotideSequence, VDJCGene, *>,
        joiningAligner: GeneAligner<NucleotideSequence, VDJCGene, *>,
        constantAligner: GeneAligner<NucleotideSequence, VDJCGene, *>?
    ) : super(parameters, map, list) {
        // The prebuilt aligners and masks are stored as given, and nothing is rebuilt from the
        // genes.
        this.diversityAligner = diversityAligner
        this.chainsMasks = chainsMasks
        this.variableAligner = variableAligner
        this.joiningAligner = joiningAligner
        this.constantAligner = constantAligner
    }


    /** Creates gene aligner  */
    private fun buildAligner(type: GeneType): GeneAligner<NucleotideSequence, VDJCGene, *>? {
        val vjcGeneAlignerParameters = parameters.getVJCGeneAlignerParameters(type)
        // Throws if the type has no entry in genesByType. An empty list, or missing parameters for
        // the type, yields null instead.
        val list = genesByType[type]!!
        if (vjcGeneAlignerParameters == null || list.isEmpty())
            return null

        val baseAligner = createBatchAligner(vjcGeneAlignerParameters).createAligner()
        val geneFeatureToAlign = vjcGeneAlignerParameters.geneFeatureToAlign
        // The floating-boundary wrapper is used only when at least one trigger is set, which also
        // meets its constructor check.
        val geneAligner = if (vjcGeneAlignerParameters.leftForceRealignmentTrigger == null && vjcGeneAlignerParameters.rightForceRealignmentTrigger == null)
            baseAligner else
            FloatingBoundaryAligner(baseAligner, vjcGeneAlignerParameters.leftForceRealignmentTrigger, vjcGeneAlignerParameters.rightForceRealignmentTrigger, geneFeatureToAlign)

        return geneAligner.apply {
            for (gene in list)
                // Each gene is added under its sequence for the aligned feature, so alignment
                // coordinates and trigger positions refer to that feature.
                addGene(gene.getFeature(geneFeatureToAlign), gene)
        }
    }

    protected open fun createBatchAligner(parameters: KGeneAlignmentParameters): BatchAlignerWithBaseParameters {
        // Subclasses may override this. The default cast fails with ClassCastException when the
        // stored parameters are of another kind.
        return parameters.parameters as BatchAlignerWithBaseParameters
    }

    /** Returns the gene aligner for the given gene segment type  */
    protected fun getAligner(type: GeneType) =
        when (type) {
            GeneType.Variable -> variableAligner
            GeneType.Joining -> joiningAligner
            // Diversity and any other type have no aligner here, and C may be null when no C
            // aligner was built.
            GeneType.Constant -> constantAligner
            else -> null
        }

    protected fun chainsMaskFromHits(type: GeneType, list: List<GeneAlignmentHit<*, out VDJCGene>>?): BitArray? {
        return if (parameters.isAllowChimeras || list == null || list.isEmpty())
            // The union of all hit genes' chains becomes one mask. A null or empty list gives null
            // rather than an empty mask, and the isEmpty check also gives reduce the element it
            // requires.
            null else computeChainsMask(type, list.map { it.payload().chains }.reduce { acc, next -> acc.merge(next) })
    }

    /**
     * Returns the union of the chain masks built from both hit lists, or null if chimeras are allowed.
     */
    protected fun combinedHitsMask(type: GeneType, list: List<GeneAlignmentHit<*, out VDJCGene>>?, otherList: List<GeneAlignmentHit<*, out VDJCGene>>?): BitArray? {
        return if (parameters.isAllowChimeras) null else orMasks(chainsMaskFromHits(type, list), chainsMaskFromHits(type, otherList))
    }

    protected fun chainsMaskFromGenes(type: GeneType, genes: Array<out GeneHit>?): BitArray? {
        return if (parameters.isAllowChimeras || genes == null || genes.isEmpty())
            null else computeChainsMask(type, genes.map { it.gene.chains }.reduce { acc, next -> acc.merge(next) })
    }

    /**
     * The same union as combinedHitsMask, taken over gene hits instead of alignment hits.
     */
    protected fun combinedGenesMask(type: GeneType, genes: Array<out GeneHit>, otherGenes: Array<out GeneHit>): BitArray? {
        return if (parameters.isAllowChimeras) null else orMasks(chainsMaskFromGenes(type, genes), chainsMaskFromGenes(type, otherGenes))
    }

    private fun orMasks(first: BitArray?, second: BitArray?): BitArray? {
        // A null mask counts as absent, so the union falls back to the other mask, and two nulls
        // give null.
        if (first == null) return second
        if (second == null) return first
        // Cloning leaves the first mask unchanged, since it may be a cached chainsMasks entry.
        return first.clone().apply { or(second) }
    }

    protected fun getChainsMask(type: GeneType, chains: Chains): BitArray? {
        // Chains.ALL needs no restriction, so no mask is built.
        return if (parameters.isAllowChimeras || chains == Chains.ALL) null else computeChainsMask(type, chains)
    }

    /**
     * Example: chains {A} return the cached mask object itself, so callers must not modify it.
     * Chains {A, B} clone A's mask and OR B's mask into the copy. Empty chains give null.
     */
    private fun computeChainsMask(type: GeneType, chains: Chains): BitArray? {
        var array: BitArray? = null
        var cloned = false
        for (chain in chains) {
            if (array == null)
                array = chainsMasks!!.get(type)!!.get(chain)
            else {
                if (!cloned) {
                    // copy before the first union so the cached mask stays unchanged
                    array = array.clone()
                    cloned = true
                }
                array.or(chainsMasks!!.get(type)!!.get(chain))
            }
        }
        return array
    }

    override fun init() {
        val dAlignerParameters = parameters.dAlignerParameters
        if (dAlignerParameters != null) {
            val parameters = dAlignerParameters
            val list = genesByType[GeneType.Diversity]
            if (list != null && !list.isEmpty()) {
                diversityAligner = DiversityAligner(parameters, list)
            }
        }
        // A V aligner is required, so missing V parameters or an empty V gene list fail here,
        // while C may stay null.
        variableAligner = buildAligner(GeneType.Variable)!!
        joiningAligner = ScoringGeneAligner(buildAligner(GeneType.Joining), 0.6f)
        constantAligner = buildAligner(GeneType.Constant)
        chainsMasks = EnumMap(GeneType::class.java)
        // Masks are built only for chains present among the used genes, collected into one merged
        // Chains value.
        val chains = usedGenes.fold(Chains()) { acc, gene -> acc.merge(gene.chains) }
        for (type in GeneType.VJC_REFERENCE) {
            val map = HashMap<String, BitArray>()
            for (chain in chains) {
                val aligner = getAligner(type)
                if (aligner != null) {
                    // Masks are taken after the aligners are filled, so each mask covers the genes
                    // already added. A type without an aligner gets an empty map.
                    map.put(chain, aligner.mask(ChainsFilter(chain)))
                }
            }
            chainsMasks!!.put(type, map)
        }
    }
}
