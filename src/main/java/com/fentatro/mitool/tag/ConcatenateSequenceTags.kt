/*
 * Concatenates tag values into one nucleotide tag. It takes the bare sequence from either plain
 * nucleotide tags or sequence-with-quality tags, so qualities are dropped. Lengths are summed
 * first to size the builder, and then each part is appended in array order.
 */
package com.fentatro.mitool.tag

import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.search.NucleotideTagValue
import com.fentatro.search.Rank
import com.fentatro.search.SequenceQualityTagValue

object ConcatenateSequenceTags : (Array<Rank?>) -> Rank {
    override fun invoke(values: Array<Rank?>): Rank {
        val sequence = NucleotideSequence.ALPHABET.createBuilder()
            .ensureCapacity(
                values.sumOf {
                    // Any other value type, null included, stops with IllegalArgumentException
                    // during this sizing pass, before anything is appended.
                    when (it) {
                        is SequenceQualityTagValue -> it.data.size()
                        is NucleotideTagValue -> it.sequence.size()
                        else -> throw IllegalArgumentException()
                    }
                }
            ).apply {
                values.forEach {
                    val seq = when (it) {
                        is SequenceQualityTagValue -> it.data.sequence
                        is NucleotideTagValue -> it.sequence
                        else -> throw IllegalArgumentException()
                    }
                    append(seq)
                }
            }
            .createAndDestroy()
        return NucleotideTagValue(sequence)
    }
}
