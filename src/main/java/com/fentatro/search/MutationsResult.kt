/*
 * Keeps nucleotide mutations of seq1 and derives amino-acid views of them on demand with
 * MutationTranslator. The translation parameters come from a supplied function. When that function
 * returns null, both the amino-acid mutations and the description are null.
 */
package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.TranslationParameters

class MutationsResult(
    private val seq1: NucleotideSequence,
    private val translationParametersInit: () -> TranslationParameters?,
    private val resolvedRange: Range,

    val nMutations: Mutations<NucleotideSequence>
) {
  /**
   * Runs the supplied function once and caches its result, so repeated or mixed calls to the two
   * methods never re-run it.
   */
  private val lazyTranslationParameters = lazy { translationParametersInit() }
  private val translationParameters
    get() = lazyTranslationParameters.value

  /** Same as [nMutations]. */
  val nucleotideMutations: Mutations<NucleotideSequence>
    get() = nMutations

  /** Same as [getAminoAcidMutations]. */
  val aminoAcidMutations: Mutations<AminoAcidSequence>?
    @JvmName("aminoAcidMutationsOrNull") get() = getAminoAcidMutations()

  /**
   * Translates all mutations, then keeps only those within the amino-acid span of resolvedRange;
   * if either end fails to convert, the whole result is null.
   */
  fun getAminoAcidMutations(): Mutations<AminoAcidSequence>? {
    val translationParameters = translationParameters ?: return null
    return MutationTranslator
        .translate(seq1, nMutations, translationParameters, 3)
        ?.extractAbsoluteMutationsForRange(
            AminoAcidSequence.convertNtPositionToAA(resolvedRange.from, seq1.size(), translationParameters)?.aminoAcidPosition ?: return null,
            AminoAcidSequence.convertNtPositionToAA(resolvedRange.to, seq1.size(), translationParameters)?.let {
              // a partially covered triplet at the end is included
              if (it.positionInTriplet == 0) it.aminoAcidPosition else it.aminoAcidPosition + 1
            } ?: return null
        )
  }

  /**
   * Joins each translated mutation's text with commas and no trailing comma; an empty translation
   * gives an empty string.
   */
  fun describeMutations(): String? {
    val translationParameters = translationParameters ?: return null
    val translated = MutationTranslator.translateEach(seq1, nMutations, translationParameters, 3) ?: return null
    return buildString {
      translated.forEachIndexed { index, mutation ->
        append(mutation.toString())
        if (index != translated.size - 1)
          append(",")
      }
    }
  }
}
