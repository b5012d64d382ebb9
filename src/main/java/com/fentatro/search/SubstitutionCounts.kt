/*
 * Estimates synonymous and non-synonymous substitution counts codon by codon for an aligned
 * nucleotide sequence, with the numbers of possible synonymous and non-synonymous single-base
 * changes. fromSequence cuts the alignment into triplet ranges, turns each into a reference and
 * mutated codon pair and gets its counts from computeTripletPair, memoised in a shared cache; the
 * per-codon values are then summed with add. computeTripletPair expands wildcard codons, and for
 * each concrete pair countPairDifference combines countDifferences (observed changes averaged over
 * mutation paths) with countSynonymousSites (possible changes of the first codon). Throughout,
 * Pair2 holds synonymous values in denominator and non-synonymous ones in numerator.
 */
package com.fentatro.search

import com.fentatro.app.ApplicationException
import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.TranslationParameters
import java.util.concurrent.ConcurrentHashMap

/**
 * Immutable, and only the companion creates instances. The four fields are sums, so one value can
 * stand for a single codon or a whole sequence.
 */
class SubstitutionCounts private constructor(
    val nonSynonymic: Double,
    val synonymic: Double,
    val possibleNonSynonymic: Double,
    val possibleSynonymic: Double) {

    // A triplet with indels is counted as one non-synonymous substitution
    private constructor(sites: Calculator.Pair2) : this(1.0, 0.0, sites.numerator, sites.denominator)

    /**
     * These are Double divisions: a zero count of possible sites gives NaN or Infinity instead of
     * throwing.
     */
    val nonSynonymousRatio get() = nonSynonymic / possibleNonSynonymic
    val synonymousRatio get() = synonymic / possibleSynonymic

    /**
     * Field-wise sum into a new instance. With empty() as the neutral value, per-codon counts can
     * be folded into totals.
     */
    fun add(other: SubstitutionCounts): SubstitutionCounts {
        return SubstitutionCounts(
            nonSynonymic + other.nonSynonymic,
            synonymic + other.synonymic,
            possibleNonSynonymic + other.possibleNonSynonymic,
            possibleSynonymic + other.possibleSynonymic)
    }

    companion object Calculator {
        /**
         * Shared by all calls and threads, so each reference and mutated codon pair is computed
         * once and reused. computeIfAbsent on ConcurrentHashMap runs the computation at most once
         * per key.
         */
        private val cache = ConcurrentHashMap<Pair<NucleotideSequence, NucleotideSequence>, SubstitutionCounts>()
        /**
         * The four codes tried at each position by countSynonymousSites.
         */
        private val nucleotideCodes = arrayOf<Byte>(0, 3, 2, 1)

        fun empty() = SubstitutionCounts(.0, .0, .0, .0)

        /**
         * Ranges whose length is not three become null and are dropped. At least one full triplet
         * must remain, because reduce throws on an empty list.
         */
        fun fromSequence(alignment: Alignment<NucleotideSequence>, parameters: TranslationParameters): SubstitutionCounts {
            val triplets = AminoAcidSequence.triplets(alignment.sequence.length(), parameters)
            return triplets.map {
                val tripletMutations = alignment.mutations().extractRelativeMutationsForRange(it)
                val reference = alignment.reference.getRange(it)
                if (it.length() == 3) {
                    val sites = countSynonymousSites(reference)
                    // Codons with an indel bypass the cache; they keep the reference's possible
                    // sites and take the fixed observed counts of the secondary constructor.
                    if (tripletMutations.countOfIndels() > 0)
                        SubstitutionCounts(sites)
                    else {
                        // Only substitutions remain here, so the mutated codon still has the three
                        // bases that computeTripletPair requires.
                        val mutated = tripletMutations.mutate(reference) as NucleotideSequence
                        cache.computeIfAbsent(reference to mutated) {
                            computeTripletPair(it.first, it.second)
                        }
                    }
                } else {
                    null
                }
            }.filterNotNull().reduce { acc, c ->
                acc.add(c)
            }
        }

        /**
         * Expands a codon into every concrete codon it can stand for: the cartesian product of the
         * codes each position's wildcard covers. For example, positions covering 2, 1 and 4 codes
         * give 8 variants.
         */
        private fun allCodonVariants(sequence: NucleotideSequence): List<NucleotideSequence> {
            if (!sequence.containsWildcards()) {
                return listOf(sequence)
            }
            val wildcard0 = NucleotideAlphabet.wildcardByCode(sequence.codeAt(0))
            val wildcard1 = NucleotideAlphabet.wildcardByCode(sequence.codeAt(1))
            val wildcard2 = NucleotideAlphabet.wildcardByCode(sequence.codeAt(2))
            val variants = mutableListOf<NucleotideSequence>()
            wildcard0.codes.forEach { code0 ->
                wildcard1.codes.forEach { code1 ->
                    wildcard2.codes.forEach { code2 ->
                        variants.add(NucleotideSequence(byteArrayOf(code0, code1, code2)))
                    }
                }
            }
            return variants
        }

        /**
         * Calculates nonsynonymous and synonymous differences between sequence1 and sequence2
         */
        private fun countPairDifference(sequence1: NucleotideSequence, sequence2: NucleotideSequence): SubstitutionCounts {
            val diff = countDifferences(sequence1, sequence2)
            // Possible sites come from sequence1 only, so the reference side of each pair sets the
            // denominators of the ratios.
            val possible = countSynonymousSites(sequence1)
            return SubstitutionCounts(diff.numerator, diff.denominator, possible.numerator, possible.denominator)
        }

        /**
         * Calculates number of possible synonymous and non-synonymous sites
         */
        private fun countSynonymousSites(sequence: NucleotideSequence): Pair2 {
            var synonymous = 0.0
            var nonSynonymous = 0.0

            val aa = translate(sequence)
            val codeIndices = 0 until 3

            // Tries every code other than the current one at each of the three positions, at most
            // nine single-base changes. A change counts as synonymous when the translated code
            // stays the same.
            codeIndices.forEach { index ->
                nucleotideCodes.forEach { nucleotide ->
                    if (nucleotide != sequence.codeAt(index)) {
                        val aa2 = translate(replaceBase(sequence, index, nucleotide))
                        // Changes whose translation is code 0 are added to neither total.
                        if (aa2 != 0.toByte())
                            if (aa2 == aa)
                                ++synonymous
                            else
                                ++nonSynonymous
                    }
                }
            }

            return Pair2(synonymous, nonSynonymous)
        }

        private fun countDifferences(sequence1: NucleotideSequence, sequence2: NucleotideSequence): Pair2 {
            // Positions where the codons differ; their count, 0 to 3, picks the branch below.
            val diff = (0..2).filter { sequence1.codeAt(it) != sequence2.codeAt(it) }

            return when (diff.size) {
                0 -> Pair2(.0, .0)
                // A single difference is wholly synonymous or wholly non-synonymous, depending on
                // whether both codons translate to the same code.
                1 -> {
                    val aa1 = translate(sequence1)
                    val aa2 = translate(sequence2)
                    Pair2(if (aa1 == aa2) 1.0 else .0, if (aa1 != aa2) 1.0 else .0)
                }
                // Every order of applying the changes, 2 or 6 paths, is walked one base at a time.
                // Each single step is classified by the one-difference branch through recursion,
                // and path totals are averaged. For example, paths giving (1 syn, 1 non-syn) and
                // (0, 2) average to (0.5, 1.5).
                2, 3 -> {
                    val permutations = if (diff.size == 2)
                        listOf(
                            listOf(diff[0], diff[1]),
                            listOf(diff[1], diff[0])
                        )
                    else listOf(
                        listOf(diff[0], diff[1], diff[2]),
                        listOf(diff[0], diff[2], diff[1]),

                        listOf(diff[1], diff[0], diff[2]),
                        listOf(diff[1], diff[2], diff[0]),

                        listOf(diff[2], diff[0], diff[1]),
                        listOf(diff[2], diff[1], diff[0])
                    )
                    // The fold starts from sequence1 and records each intermediate codon, so a
                    // path over k positions yields k+1 codons and k steps for zipWithNext.
                    permutations.map { permutation ->
                        permutation.fold(sequence1 to mutableListOf(sequence1)) { stepSequences, base ->
                            val s = replaceBase(stepSequences.first, base, sequence2.codeAt(base))
                            stepSequences.second.add(s)
                            s to stepSequences.second
                        }.second
                    }.map { steps ->
                        steps.zipWithNext { step1, step2 ->
                            countDifferences(step1, step2)
                        }.reduce { steps1, steps2 ->
                            steps1.add(steps2)
                        }
                    }.reduce { stepsSum0, stepsSum1 ->
                        stepsSum0.add(stepsSum1)
                    }.divide(permutations.size)
                }
                else -> throw IllegalArgumentException()
            }
        }

        /**
         * Averages countPairDifference over every pairing of both codons' variants, dividing all
         * four fields by the pair count. For example, 2 variants against 4 give 8 pairs, each
         * weighing one eighth.
         */
        private fun computeTripletPair(sequence1: NucleotideSequence, sequence2: NucleotideSequence): SubstitutionCounts {
            if (sequence1.size() != 3)
                throw ApplicationException("Triplet size mismatch, given $sequence1.", false)
            if (sequence2.size() != 3)
                throw ApplicationException("Triplet size mismatch, given $sequence2.", false)

            val variants1 = allCodonVariants(sequence1)

            val variants2 = allCodonVariants(sequence2)

            val allPermutations = variants1.flatMap { seq1 ->
                variants2.map { seq2 -> countPairDifference(seq1, seq2) }
            }

            val sum = allPermutations.reduce { c0, c1 ->
                c0.add(c1)
            }

            val permutationCount = allPermutations.size

            return SubstitutionCounts(
                sum.nonSynonymic / permutationCount,
                sum.synonymic / permutationCount,
                sum.possibleNonSynonymic / permutationCount,
                sum.possibleSynonymic / permutationCount)
        }

        /**
         * Callers only compare the returned code for equality with another codon's code and with
         * 0.
         */
        private fun translate(sequence: NucleotideSequence): Byte {
            if (sequence.size() != 3)
                throw ApplicationException("Triplet size mismatch, given $sequence.", false)
            return CodonTable.aminoAcidOf(sequence.codeAt(0), sequence.codeAt(1), sequence.codeAt(2))
        }

        /**
         * Builds a new three-base sequence with one position replaced; an index outside 0..2 gives
         * an unchanged copy.
         */
        private fun replaceBase(sequence: NucleotideSequence, index: Int, nucleotide: Byte): NucleotideSequence {
            var code0 = sequence.codeAt(0)
            var code1 = sequence.codeAt(1)
            var code2 = sequence.codeAt(2)
            when (index) {
                0 -> code0 = nucleotide
                1 -> code1 = nucleotide
                2 -> code2 = nucleotide
            }
            return NucleotideSequence(byteArrayOf(code0, code1, code2))
        }

        /**
         * add and divide act on both values together, so the two counts stay in step when steps
         * and paths are summed and averaged.
         */
        class Pair2(
            val denominator: Double,
            val numerator: Double
        ) {
            fun add(p: Pair2): Pair2 {
                return Pair2(denominator + p.denominator, numerator + p.numerator)
            }

            fun divide(by: Int): Pair2 {
                return Pair2(denominator / by, numerator / by)
            }
        }

    }
}
