/*
 * Computes haplotype counts per allele, source and ethnicity for each species library from
 * per-donor allele evidence, merges them with earlier haplotype tables, and writes everything to
 * one TSV table. go loads the libraries and both kinds of evidence and splits the evidence by
 * taxon id. For each library it reassigns evidence for alleles that share sequence within the
 * evidence's reliable region to one chosen allele. It then counts alleles whose sequence
 * identifies them uniquely directly. It splits ambiguous groups among their alternatives in
 * proportion to earlier and newly counted haplotypes. Finally it folds all rows so each source and
 * allele has one row per ethnicity.
 */
package io.lorvivel.cli

import com.beust.jcommander.Parameter
import com.beust.jcommander.Parameters
import com.fentatro.app.ApplicationException
import com.fentatro.app.InputFileType
import com.fentatro.app.ValidationException
import com.fentatro.search.AllelePerDonorEvidence
import com.fentatro.search.DelimitedFiles
import com.fentatro.search.GeneLibrary
import com.fentatro.search.HaplotypesEvidence
import com.fentatro.search.LibraryLoader
import com.fentatro.search.PathResolver
import io.lorvivel.cli.jcomander.Action
import io.lorvivel.cli.jcomander.ActionHelper
import io.lorvivel.cli.jcomander.ActionParameters
import io.lorvivel.core.GeneFeatures
import io.lorvivel.core.GeneName
import io.lorvivel.core.GeneType
import io.lorvivel.core.GeneVariantName
import io.lorvivel.core.VDJCGene
import io.lorvivel.dto.Ethnicity
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Command-line action; go reads the same params instance that params() hands to the framework, so
 * go assumes the parameters are already populated.
 */
class CalculateHaplotypesAction : Action {
    override fun go(helper: ActionHelper) {
        // Each loaded library is wrapped by the resolver under the name original_library_ followed
        // by its taxon id.
        val resolver = PathResolver.defaultResolver()
        val libraries: List<GeneLibrary> = LibraryLoader.loadLibraries(params.library)
            .map { resolver.createLibrary(null, "original_library_${it.taxonId}", it) }

        // Evidence from all files is concatenated and keyed by taxon id, so each library below
        // only sees rows with its own taxon.
        val perDonorEvidenceAll = params.perDonorEvidence
            .flatMap { AllelePerDonorEvidence.loader.load(Paths.get(it)) }
            .groupBy { it.taxonId }

        val haplotypesBeforeAll = params.haplotypesBefore
            .flatMap { HaplotypesEvidence.loader.load(Paths.get(it)) }
            .groupBy { it.taxonId }

        // A library with no per-donor evidence contributes no rows, only a warning, even if
        // earlier haplotypes exist for its taxon.
        val newHaplotypesAllTaxons: List<HaplotypesEvidence> = libraries.flatMap { library ->
            if (library.data.taxonId !in perDonorEvidenceAll) {
                log.warn("No evidences per donor for ${library.data.taxonId} (${library.data.speciesNames}")
                emptyList<HaplotypesEvidence>()
            } else {
                // The branch is reached only when the taxon key is present, so the lookup returns
                // a list.
                val perDonorEvidence = perDonorEvidenceAll[library.data.taxonId]!!
                val haplotypesBefore = haplotypesBeforeAll[library.data.taxonId] ?: emptyList()

                // Every source named in the earlier haplotypes must also occur in this taxon's
                // per-donor evidence, otherwise the action stops with a validation error.
                val sourcesWithoutMetadata = haplotypesBefore.map { it.source } - perDonorEvidence.map { it.source }.toSet()
                ValidationException.requireEmpty(sourcesWithoutMetadata) { "Haplotypes before contain sources absent in per donor evidence" }

                val evidencesFiltered = filterOutNotDistinguishable(library, perDonorEvidence, haplotypesBefore)
                // Restricting to alleles that still have evidence after reassignment means each
                // key lists only alleles someone was actually seen with.
                val grouped = groupByReliableRegion(evidencesFiltered, library, evidencesFiltered.map { it.alleleName }.toSet())

                // Counts evidence rows per gene for each sample and donor pair; toHaplotypes uses
                // 1 to recognise a donor carrying a single allele of that gene.
                val numberOfDonorsPerAllelePerSamplePerGene = evidencesFiltered
                    .groupBy { it.source to it.donor } // group by sample by donor
                    .mapValues { (_, evidences) ->
                        evidences.groupingBy { it.alleleName.geneName }.eachCount()
                    }

                // A key of size one means the sequence identifies exactly one allele, so these
                // rows can be counted directly.
                val evidencesNoAlternatives = grouped.filterKeys { it.size == 1 }.mapKeys { it.key.first() }

                val newHaplotypes: List<HaplotypesEvidence> = toHaplotypes(evidencesNoAlternatives, library, numberOfDonorsPerAllelePerSamplePerGene)
                // Earlier haplotypes plus the new unambiguous counts form the statistics used to
                // split the ambiguous groups.
                val aggregated = haplotypesBefore + newHaplotypes
                val evidencesWithAlternatives = grouped.filterKeys { it.size > 1 }
                val evidencesGroups = parseEvidenceGroups(evidencesWithAlternatives, library)
                val newResult = calculateHaplotypesForEvidencesWithAlternatives(aggregated, evidencesGroups, library)

                // Folding merges earlier rows with new rows for the same source and allele, so
                // running again with the output as earlier haplotypes adds counts together.
                foldBySourceAndAllele(haplotypesBefore + newHaplotypes + newResult)
            }
        }

        // One output table holds the rows of every taxon.
        DelimitedFiles.writeTable(params.output, newHaplotypesAllTaxons, HaplotypesEvidence.fieldAccessors)
    }

    /** Ensure that we have single allele evidence per source */
    private fun foldBySourceAndAllele(haplotypes: List<HaplotypesEvidence>) =
        haplotypes
            .groupBy { Pair(it.source, it.alleleName) }
            .flatMap { (key, values) ->
                val (source, alleleName) = key
                // The reliable region of each folded row is the union over all rows of that source
                // and allele, not only over rows of the same ethnicity.
                values
                    .groupBy { it.ethnicity }
                    .mapValues { (_, reliableRegionEthnicityValues) ->
                        reliableRegionEthnicityValues.sumOf { it.count }
                    }
                    .map { (ethnicity, count) ->
                        HaplotypesEvidence(
                            ApplicationException.checkTheSame(values.map { it.taxonId }) { "Different taxon ids for the same source and allele" },
                            alleleName,
                            source,
                            values.map { it.reliableRegion }.reduce { acc, features -> acc.union(features) },
                            ethnicity,
                            count
                        )
                    }
            }

    /** Groups evidences with alternative alleles by source, replacing aliased alleles by their primary names */
    private fun parseEvidenceGroups(
        evidencesWithAlternativesAll: Map<Set<GeneVariantName>, List<AllelePerDonorEvidence>>,
        library: GeneLibrary
    ): List<EvidencesGroup> {
        // Alias map sends each duplicate-sequence allele to its smallest-named twin.
        val aliases = findAliases(library)
        log.info("Genes aliases: $aliases")

        // Each ambiguous allele set yields one group per source, whose ethnicity map counts
        // evidence rows, not haplotypes.
        return evidencesWithAlternativesAll.flatMap { (possibleAlleles, evidences) ->
            evidences.groupBy { it.source }.map { (source, values) ->
                val reliableRegion = values
                    .map { it.reliableRegion }
                    .reduce { acc, features -> acc.union(features) }

                // After aliasing and deduplication a group may shrink. For example, {A, B} with B
                // aliased to A becomes [A].
                val mappedPossibleAlleles = possibleAlleles.map { aliases[it] ?: it }.distinct()

                val groupedByEthnicity = values
                    .groupingBy { it.ethnicity }
                    .eachCount()

                EvidencesGroup(reliableRegion, mappedPossibleAlleles, source, groupedByEthnicity)
            }
        }
    }

    /**
     * Takes library genes that are not aliases, have no allele info and belong to
     * GeneType.VJ_REFERENCE, and groups them by the sequence of their wrapping feature. In each
     * group with several names, every name after the first in sorted order maps to the first. For
     * example, sorted names A, B and C with identical sequence give B to A and C to A.
     */
    private fun findAliases(library: GeneLibrary) = library.allGenes
        .filterNot { it.data.isAlias }
        .filter { it.data.alleleInfo == null }
        .filter { it.geneType in GeneType.VJ_REFERENCE }
        .groupBy(
            { gene -> gene.getFeature(gene.referencePoints.wrappingGeneFeature) },
            { gene -> gene.name }
        )
        .values
        .filter { it.size > 1 }
        .map { it.sorted() }
        .flatMap { alleles -> alleles.drop(1).map { allele -> allele to alleles.first() } }
        .toMap()

    /**
     * Haplotype count for an allele, source and ethnicity sums 2 for each donor whose only
     * evidence row for that gene is this allele, and 1 otherwise. Two single-allele donors and one
     * donor with two alleles give 2 + 2 + 1 = 5.
     */
    private fun toHaplotypes(
        evidencesNoAlternatives: Map<GeneVariantName, List<AllelePerDonorEvidence>>,
        library: GeneLibrary,
        numberOfDonorsPerAllelePerSamplePerGene: Map<Pair<String, String>, Map<GeneName, Int>>
    ) = evidencesNoAlternatives
        .flatMap { (allele, evidences1) ->
            evidences1
                .groupBy { it.source }
                .flatMap { (source, evidences2) ->
                    evidences2.groupBy { it.ethnicity }
                        .map { (ethnicity, evidences3) ->
                            val haplotypeCount = evidences3
                                .map { numberOfDonorsPerAllelePerSamplePerGene[it.source to it.donor]!![allele.geneName] }
                                .map { if (it == 1) 2 else 1 }.sum() // the only allele of the gene in a donor is counted for both haplotypes
                            // The row takes the library's taxon id and the union of the reliable
                            // regions of the counted donor rows.
                            HaplotypesEvidence(
                                library.data.taxonId,
                                allele,
                                source,
                                evidences3
                                    .map { it.reliableRegion }
                                    .reduce { acc, features -> acc.union(features) },
                                ethnicity,
                                haplotypeCount
                            )
                        }
                }
        }

    /**
     * Library may contain alleles that can't be distinguished from each other by the reliable region of an evidence.
     * Evidences for such alleles are reassigned to one of the chosen alternatives.
     */
    private fun filterOutNotDistinguishable(
        library: GeneLibrary,
        perDonorEvidence: List<AllelePerDonorEvidence>,
        haplotypesBefore: List<HaplotypesEvidence>
    ): List<AllelePerDonorEvidence> {
        // Grouping runs over the whole library without a subset, so keys include every non-alias
        // allele matching the sequence, even ones with no evidence.
        val perLibrary = groupByReliableRegion(perDonorEvidence, library)
        // Chosen alleles are the ones that keep their evidence. Every other member of an ambiguous
        // set is redirected below.
        val alsoChosen = chooseGenesToLeft(library, haplotypesBefore, perLibrary)
        // Only sets of more than one allele can cause reassignment.
        return perDonorEvidence.replaceFilteredOut(alsoChosen, library.allGenes, perLibrary.keys.filter { it.size > 1 })
    }

    /**
     * Filtered out alleles for which there is more than 1 choice are replaced by one of choices
     */
    private fun List<AllelePerDonorEvidence>.replaceFilteredOut(
        chosenAlternatives: Set<GeneVariantName>,
        allGenes: Collection<VDJCGene>,
        chooseFrom: List<Set<GeneVariantName>>
    ): List<AllelePerDonorEvidence> {
        // now choose among unsupported alternatives
        val mapping: MutableMap<GeneVariantName, GeneVariantName> = HashMap()
        // Each ambiguous set has at least one chosen member, because chooseGenesToLeft either
        // picks one or the whole set was already chosen. An unchosen allele in several sets keeps
        // the mapping from the last set visited.
        for (alternatives in chooseFrom) {
            val chosen = alternatives.filter { it in chosenAlternatives }
            val toRecalculate = alternatives.filter { it !in chosenAlternatives }
            toRecalculate.forEach { mapping[it] = chosen.minWith(geneVariantNameComparator) }
        }
        log.info("Discarded because choose another alternative: {} {}", mapping.size, mapping.keys.sorted())

        // Names of genes that are neither accepted by default, chosen nor remapped; this list is
        // only logged.
        val notChosen = allGenes
            .filterNot { it.acceptedByDefault() }
            .map { it.name }
            .minus(chosenAlternatives)
            .minus(mapping.keys)
        log.info("No evidence at all: {} {}", notChosen.size, notChosen.sorted())

        // Only rows whose allele was remapped are rebuilt; all other rows pass through unchanged.
        return map { if (it.alleleName in mapping) AllelePerDonorEvidence.withAlleleName(it, mapping[it.alleleName]!!) else it }
    }

    /**
     * Chooses alleles to keep: previously known ones, single choices, real alleles of aliases and
     * one allele from each group of alternatives, starting from groups with the longest reliable region.
     */
    private fun chooseGenesToLeft(
        library: GeneLibrary,
        haplotypesBefore: List<HaplotypesEvidence>,
        perLibrary: Map<Set<GeneVariantName>, List<AllelePerDonorEvidence>>
    ): Set<GeneVariantName> {
        // Genes accepted by default are used here only to find aliases and the alleles they stand
        // for.
        val allOriginalPrimaryGenes = library.allGenes.filter { it.acceptedByDefault() }
        val previouslyChosen = haplotypesBefore.map { it.alleleName }.toSet()

        // An allele that alone matches some evidence sequence is always kept.
        val singleChoice = perLibrary.keys.filter { it.size == 1 }.flatten().toSet()
        val alreadyChosen = previouslyChosen + singleChoice

        // Alias genes point to their real allele through the first value of the alleleVariantOf
        // metadata entry.
        val realAlleles = allOriginalPrimaryGenes.filter { it.data.isAlias }
            .map { GeneVariantName(it.data.meta["alleleVariantOf"]!!.first()) }.toSet()
        val banned = alreadyChosen + realAlleles
        // Banned alleles are removed from each set. Sets left empty are dropped, since one of
        // their members is already kept.
        val realAlternatives = perLibrary.entries
            .associate { (key, value) ->
                key.filterNot { it in banned } to value
            }.filter { it.key.isNotEmpty() }

        // Scores each remaining set by the total length of its reliable-region features, measured
        // on the allele of the set's first evidence row. Sets with equal scores share one list.
        val alternativesSizes = realAlternatives
            .mapValues { (_, evidences) ->
                val reliableRegion = evidences
                    .map { it.reliableRegion }
                    .reduce { acc, features -> acc.union(features) }
                reliableRegion.features
                    .sumOf { features -> library.getGene(evidences.first().alleleName).getFeature(features)!!.size() }
            }
            .entries.groupBy({ it.value }, { it.key })

        // Longest reliable regions come first, so alleles backed by more sequence are chosen
        // before those backed by less.
        var alternativesSizesSortedByBiggest = alternativesSizes
            .entries.sortedByDescending { it.key }
            .map { it.value }

        val alsoChosen: MutableSet<GeneVariantName> = LinkedHashSet()
        // Each round picks the smallest allele of every set in the top-scoring list, then drops,
        // from all lists, sets that now contain a chosen allele. For example, with 300 as [{A1,
        // A2}] and 250 as [{A1, A3}, {A4, A5}], the loop picks A1, drops {A1, A3} and then picks
        // A4.
        while (alternativesSizesSortedByBiggest.isNotEmpty()) {
            val chosen1 = alternativesSizesSortedByBiggest.first().map { it.minWith(geneVariantNameComparator) }
            // Two sets of equal score whose smallest allele is the same raise an error instead of
            // silently sharing it.
            ApplicationException.checkDistinct(chosen1) { "The same allele was chosen for different alternatives" }
            alsoChosen.addAll(chosen1)
            alternativesSizesSortedByBiggest = alternativesSizesSortedByBiggest
                .map { list ->
                    list.filter { alternatives ->
                        alternatives.none { it in alsoChosen }
                    }
                }
                .filter { it.isNotEmpty() }
        }

        return alreadyChosen + realAlleles + alsoChosen
    }

    /**
     * Groups evidence first by reliable region together with the actual sequences of its features
     * in the evidence's allele. Each such key is then replaced by the set of non-alias library
     * alleles, optionally limited to subset, having identical sequences in those features. Entries
     * that produce the same allele set are merged into one list.
     */
    private fun groupByReliableRegion(
        filtered: List<AllelePerDonorEvidence>,
        library: GeneLibrary,
        subset: Set<GeneVariantName>? = null
    ) = filtered
        .groupBy {
            val gene = library.getGene(it.alleleName)
            // Sequences are taken from the allele named in the evidence, so rows for different
            // alleles with equal sequence share a key.
            it.reliableRegion to it.reliableRegion.features.map { feature -> gene.getFeature(feature) }
        }
        .entries
        .groupBy({ (key) ->
            val (reliableRegion, sequences) = key
            // Features are compared by position, which matches the order used to build the
            // sequence list.
            library.allGenes
                .filterNot { it.data.isAlias }
                .filter { subset == null || it.name in subset }
                .filter { gene ->
                    reliableRegion.features.withIndex().all { (index, it) -> gene.getFeature(it) == sequences[index] }
                }
                .map { it.name }
                .toSet()
        }, { it.value })
        .mapValues { (_, values) -> values.flatten() }

    /**
     * Splits each ambiguous group's donor count among its alternatives by the alleles' summed
     * counts in haplotypesBefore. Results per allele and source are summed under unknown
     * ethnicity.
     */
    private fun calculateHaplotypesForEvidencesWithAlternatives(
        haplotypesBefore: List<HaplotypesEvidence>,
        evidenceGroups: List<EvidencesGroup>,
        library: GeneLibrary
    ): List<HaplotypesEvidence> {
        // map allele to stats: allele to ethnicity to number
        val statsFlat = haplotypesBefore.groupBy { it.alleleName }
            .mapValues { (_, haplotypesEvidences) ->
                haplotypesEvidences.groupBy { it.ethnicity }
                    .mapValues { (_, values) -> values.sumOf { it.count } }
            }

        // Output rows take each allele's union of reliable regions from the earlier data, which
        // exists for every allele that reaches the output.
        val alleleNameToReliableRegion = haplotypesBefore.groupBy { it.alleleName }
            .mapValues { (_, value) ->
                value.map { it.reliableRegion }.reduce { v1, v2 -> v1.union(v2) }
            }

        // Real alleles behind aliases are used only to annotate the warning for dropped groups.
        val alleleAliases = library.allGenes
            .filter { it.acceptedByDefault() }
            .filter { it.data.isAlias }
            .map { GeneVariantName(it.data.meta["alleleVariantOf"]!!.first()) }
            .toSet()

        return evidenceGroups
            .groupBy { it.source }
            .mapValues { (_, evidenceGroupsPerSample) ->
                evidenceGroupsPerSample
                    .flatMap { evidence ->
                        if (evidence.possibleAlleles.any { statsFlat[it] == null }) {
                            log.warn(
                                "Can't recalculate statistics for ${evidence.possibleAlleles} by ${evidence.reliableRegion} " +
                                        "(${evidence.ethnicities.values.sum()} donors). Saved because is *00 allele: " +
                                        evidence.possibleAlleles.filter { it in alleleAliases })
                            listOf()
                        } else {
                            // Counts are summed over all ethnicities, so the split ignores
                            // ethnicity.
                            val alleleCounts = evidence.possibleAlleles
                                .associateWith { allele ->
                                    statsFlat[allele]!!.values.sum()
                                }
                            val total = evidence.ethnicities.values.sum()
                            val allelePercents = evidence.possibleAlleles.associateWith { allele ->
                                alleleCounts[allele]!!.toDouble() / alleleCounts.values.sum()
                            }

                            // Shares are floored. With counts A=3, B=1 and total 5, the shares are
                            // 3.75 and 1.25, giving 3 and 1.
                            val result = allelePercents
                                .mapValues { (_, percent) -> (percent * total).toInt() }
                                .toMutableMap()

                            // The remainder goes one each to the alleles with the largest counts.
                            // In the example, the 1 missing goes to A, giving A=4 and B=1.
                            if (result.values.sum() != total) {
                                val toDistribute = total - result.values.sum()
                                // Flooring loses less than one per allele, so the remainder must
                                // be smaller than the number of alternatives.
                                check(toDistribute < evidence.possibleAlleles.size) { "Round error for ${evidence.possibleAlleles}: $alleleCounts, ${evidence.ethnicities}" }
                                alleleCounts.entries.sortedByDescending { it.value }.take(toDistribute).map { it.key }
                                    .forEach { result[it] = result[it]!! + 1 }
                            }
                            // Pairs of allele and count are later grouped per source and summed,
                            // so one allele from several groups gets a single row.
                            result.toList()
                        }
                    }
                    .groupBy({ it.first }, { it.second })
                    .mapValues { (_, counts) -> mapOf(Ethnicity.unknown to counts.sum()) }
            }
            .flatMap { (source, value) ->
                value.map { (allele, stats) ->
                    Triple(allele, source, stats)
                }
            }
            .groupBy({ it.first }, { it.second to it.third })
            .mapValues { (_, v) -> v.toMap() }
            .flatMap { (allele, statsBySample) ->
                statsBySample.flatMap { (sample, stats) ->
                    stats.map { (ethnicity, count) ->
                        HaplotypesEvidence(
                            library.data.taxonId,
                            allele,
                            sample,
                            alleleNameToReliableRegion[allele]!!,
                            ethnicity,
                            count
                        )
                    }
                }
            }
    }

    /**
     * One ambiguous allele set observed in one source, with its reliable-region union and evidence
     * rows counted by ethnicity.
     */
    private data class EvidencesGroup(
        val reliableRegion: GeneFeatures,
        val possibleAlleles: List<GeneVariantName>,
        val source: String,
        val ethnicities: Map<Ethnicity, Int>
    )

    /**
     * True for constant and diversity genes, non-functional genes, aliases, and genes without
     * allele info; these never need evidence to stay.
     */
    private fun VDJCGene.acceptedByDefault() =
        geneType == GeneType.Constant || geneType == GeneType.Diversity || !isFunctional || data.isAlias || data.alleleInfo == null

    /**
     * Hidden command options for this action.
     */
    @Parameters(commandDescription = "Calculate haplotypes from per donor evidence", hidden = true)
    class Params : ActionParameters() {
        @Parameter(names = ["--haplotypes-before"], description = "Tables with haplotypes that were known before")
        var haplotypesBefore: List<String> = emptyList()

        @Parameter(names = ["--per-donor-evidence"], description = "Tables with evidence information per donor", required = true)
        lateinit var perDonorEvidence: List<String>

        /**
         * Exactly two positional values are taken: the library path first and the output path
         * last.
         */
        @Parameter(arity = 2, description = "library.json[.gz] result_haplotypes.tsv[.gz]")
        lateinit var parameters: List<String>

        val library: Path
            get() = Paths.get(parameters.first())

        val output: Path
            get() = Paths.get(parameters.last())

        /**
         * Each input and output path must have one of the listed file types; the library must be
         * JSON.
         */
        override fun validate() {
            ValidationException.requireFileType(library, InputFileType.JSON, InputFileType.JSON_GZ)
            haplotypesBefore.forEach { ValidationException.requireFileType(Paths.get(it), InputFileType.TSV, InputFileType.TSV_GZ) }
            perDonorEvidence.forEach { ValidationException.requireFileType(Paths.get(it), InputFileType.TSV, InputFileType.TSV_GZ) }
            ValidationException.requireFileType(output, InputFileType.TSV, InputFileType.TSV_GZ)
        }
    }

    override fun command() = "calculateHaplotypes"

    override fun params(): ActionParameters = params

    /**
     * Single parameter instance filled by the command-line parser and read by go.
     */
    val params = Params()

    companion object {
        // Orders by gene name, then by the number formed from the suffix's digits, so suffix 02
        // sorts before 10. minWith uses it to pick the lowest-numbered allele.
        private val geneVariantNameComparator: Comparator<GeneVariantName> = Comparator
            .comparing<GeneVariantName, GeneName> { it.geneName }
            .thenComparing { name: GeneVariantName -> name.numericPartOfSuffix() }

        /** Digits of the variant suffix as a number */
        private fun GeneVariantName.numericPartOfSuffix() = suffix.replace("[^0-9]".toRegex(), "").toInt()
    }
}
