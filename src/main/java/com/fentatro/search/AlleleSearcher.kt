package com.fentatro.search

import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.alleles.AlleleSearchResult
import com.fentatro.valrevo.alleles.AlleleSearchResult.Status.DE_NOVO
import com.fentatro.valrevo.alleles.AlleleSearchResult.Status.FOUND_KNOWN
import com.fentatro.valrevo.alleles.CommandFindAllelesParams
import com.fentatro.valrevo.assembler.CloneFactoryParameters
import com.fentatro.valrevo.basictypes.Clone
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneFeatures
import io.lorvivel.core.VDJCGene
import io.lorvivel.core.GeneVariantName
import io.lorvivel.dto.AlleleInfo
import io.lorvivel.dto.VDJCGeneData

/**
 * Searches the alleles of the genes of [library] among clones: the clones' mutations against a base
 * gene, in the feature [AlleleScoring.defaultFeature] of its type, are grouped by [AlleleDeducer]
 * into known or new alleles. Alignments use the scorings of [parameters].
 */
class AlleleSearcher(private val library: GeneLibrary, private val parameters: CloneFactoryParameters) {
    private val scorer = AlleleScoring(library) { parameters.getVJCParameters(it).scoring }

    fun scorer(): AlleleScoring = scorer

    /** Base genes of the library by name. */
    class GeneIndex(private val library: GeneLibrary) {
        fun findGene(name: GeneVariantName): VDJCGene = library.getGene(name)
    }

    /** The clone's mutations against the reference, or null when no target aligns to it. */
    private fun mutationsAgainst(gene: VDJCGene, clone: Clone): Mutations<NucleotideSequence>? {
        val reference = gene.getFeature(AlleleScoring.defaultFeature(gene.geneType)) ?: return null
        return AlleleScoring.alignToTargets(parameters.getVJCParameters(gene.geneType).scoring, reference, clone)
            ?.mutations
    }

    companion object {
        /**
         * The base gene of an allele: the gene named by meta `alleleVariantOf`, or the gene itself.
         */
        @JvmStatic
        fun toName(data: VDJCGeneData): GeneVariantName =
            data.meta["alleleVariantOf"]?.firstOrNull()?.let { GeneVariantName(it) } ?: data.name

        /** Same as [toName]: alleles are kept by the name of their base gene. */
        @JvmStatic
        fun keyOf(data: VDJCGeneData): GeneVariantName = toName(data)

        /** Same as [toName]. */
        @JvmStatic
        fun geneVariantName(data: VDJCGeneData): GeneVariantName = toName(data)

        @JvmStatic
        fun geneIndex(searcher: AlleleSearcher): GeneIndex = GeneIndex(searcher.library)

        /**
         * Alleles of base gene [gene] among [clones]: the known allele the clones fit (known alleles
         * are the gene and the genes listed for its name in [allelesByGene]) and the new alleles
         * their shared mutations make. A clone counts as naive when its complementary gene aligns
         * without mutations; its identity is its CDR3 length and complementary gene. [cdr3Params]
         * is not read. Empty when no clone aligns.
         */
        @JvmStatic
        fun searchAlleles(
            searcher: AlleleSearcher,
            gene: VDJCGene,
            clones: List<Clone>,
            mutationParams: CommandFindAllelesParams.AlleleMutationsSearchParameters,
            cdr3Params: CommandFindAllelesParams.SearchMutationsInCDR3Params,
            allelesByGene: Map<*, *>
        ): List<AlleleSearchResult> {
            val feature = AlleleScoring.defaultFeature(gene.geneType)
            val reference = gene.getFeature(feature) ?: return emptyList()
            val complementary = GeneSelector.complementaryGeneType(gene.geneType)
            val groups = clones.mapNotNull { clone ->
                val mutations = searcher.mutationsAgainst(gene, clone) ?: return@mapNotNull null
                val complementaryHit = clone.getBestHit(complementary) ?: return@mapNotNull null
                val cdr3 = clone.getFeatureSequence(GeneFeature.CDR3) ?: return@mapNotNull null
                val naive = searcher.mutationsAgainst(complementaryHit.gene, clone)?.size() == 0
                CloneMutationGroups(
                    clone, mutations, naive,
                    CloneMutationGroups.ClusterIdentity(cdr3.size(), complementaryHit.gene.name)
                )
            }
            if (groups.isEmpty()) return emptyList()

            val scoring = searcher.parameters.getVJCParameters(gene.geneType).scoring
            val deducer = AlleleDeducer(scoring, reference, mutationParams, groups.map { it.identity }.distinct().size)
            val features = GeneFeatures(listOf(feature))

            // known alleles, with their mutations against the base gene in the searched feature
            val known = (listOf(gene) + ((allelesByGene[gene.name] as? List<*>)?.filterIsInstance<VDJCGene>() ?: emptyList()))
                .distinctBy { it.name }
                .associateBy { allele ->
                    if (allele === gene) gene.data
                    else allele.data.copy(alleleInfo = AlleleInfo(differences(scoring, reference, allele, feature), features, emptyMap()))
                }
            fun knownResult(data: VDJCGeneData) = AlleleSearchResult(known.getValue(data).data, FOUND_KNOWN, false, gene.name, features)

            val results = ArrayList<AlleleSearchResult>()
            deducer.findExistingAllele(groups, known.keys.toList())?.let { results += knownResult(it) }
            for (mutations in deducer.findNewAlleleMutations(groups)) {
                val match = known.keys.find { (it.alleleInfo?.mutations ?: Mutations.EMPTY_NUCLEOTIDE_MUTATIONS) == mutations }
                results += if (match != null) knownResult(match)
                else AlleleSearchResult(newAllele(gene, mutations, feature, features), DE_NOVO, true, gene.name, features)
            }
            return results.distinctBy { it.gene.name }
        }

        /** Mutations that turn the base gene's [reference] into the allele's sequence of the feature. */
        private fun differences(
            scoring: com.fentatro.core.alignment.LinearGapAlignmentScoring<NucleotideSequence>,
            reference: NucleotideSequence,
            allele: VDJCGene,
            feature: GeneFeature
        ): Mutations<NucleotideSequence> {
            val sequence = allele.getFeature(feature) ?: return Mutations.EMPTY_NUCLEOTIDE_MUTATIONS
            return SequenceAligner.align(scoring, reference, sequence).mutations
        }

        /**
         * A new allele of [base]: [mutations] (in [feature] coordinates) moved onto the base
         * sequence, named after the base gene and the mutations.
         */
        private fun newAllele(
            base: VDJCGene,
            mutations: Mutations<NucleotideSequence>,
            feature: GeneFeature,
            features: GeneFeatures
        ): VDJCGeneData {
            val inBase = mutations.move(base.referencePoints.getPosition(feature.firstPoint))
            val baseInfo = base.data.alleleInfo
            val alleleMutations = baseInfo?.mutations?.combineWith(inBase) ?: inBase
            return base.data.copy(
                name = GeneVariantName("${base.name.name}-${mutations.encode()}"),
                isAlias = false,
                anchorPoints = null,
                alleleInfo = AlleleInfo(alleleMutations, features, baseInfo?.baseAnchorPoints ?: base.data.anchorPoints ?: emptyMap()),
                meta = base.data.meta + mapOf(
                    "alleleVariantOf" to sortedSetOf(base.name.name),
                    "alleleMutations" to sortedSetOf(alleleMutations.encode(","))
                )
            )
        }
    }
}

/** The distinct records of the clones' hits whose base gene is [gene]. */
fun List<Clone>.selectGeneData(gene: VDJCGene): List<VDJCGeneData> =
    flatMap { clone -> clone.getHits(gene.geneType).map { it.gene.data } }
        .filter { AlleleSearcher.toName(it) == gene.name }
        .distinct()
