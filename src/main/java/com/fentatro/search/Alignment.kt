package com.fentatro.search

import com.fentatro.core.Range
import com.fentatro.core.mutations.Mutations
import com.fentatro.core.sequence.Sequence

/**
 * A pairwise alignment: [sequence1Range] of [sequence1] aligned to [sequence2Range] of the second
 * sequence, which [mutations] (positions in sequence1) turn the first range into.
 */
@DataClass(serializer = Alignment.SerializerImpl::class)
class Alignment<S : Sequence<S>>(
    @JvmField val sequence1: S,
    @JvmField val mutations: Mutations<S>,
    @JvmField val sequence1Range: Range,
    @JvmField val sequence2Range: Range,
    val score: Float
) {
    /** Global alignment of the whole [sequence1]. */
    constructor(sequence1: S, mutations: Mutations<S>, score: Float) : this(
        sequence1, mutations,
        Range(0, sequence1.size()),
        Range(0, sequence1.size() + mutations.lengthDelta),
        score
    )

    /**
     * Position in sequence2 of the sequence1 letter at [seq1Position]; for a deleted letter -p - 1,
     * p the sequence2 position where it would stand.
     */
    fun convertToSeq2Position(seq1Position: Int): Int {
        val shift = sequence2Range.lower - sequence1Range.lower
        val raw = mutations.convertToSeq2Position(seq1Position)
        return if (raw >= 0) raw + shift else -(-raw - 1 + shift) - 1
    }

    /**
     * Range of sequence2 aligned to [range] of sequence1 (empty for deleted letters; insertions after
     * a letter belong to it), or null if [range] is not inside [sequence1Range].
     */
    fun convertToSeq2Range(range: Range): Range? {
        if (range.lower < sequence1Range.lower || range.upper > sequence1Range.upper)
            return null
        val from = convertToSeq2Position(range.lower).let { if (it < 0) -it - 1 else it }
        val to = convertToSeq2Position(range.upper).let { if (it < 0) -it - 1 else it }
        return Range(from, to)
    }

    /** The same as [score]. */
    fun score() = score

    /** The range in the second sequence (the read aligned to); the same as [sequence2Range]. */
    val targetRange: Range get() = sequence2Range
    val queryRange: Range get() = sequence2Range

    /** The aligned range of the second sequence (the read); the same as [sequence2Range]. */
    val range: Range get() = sequence2Range

    /** The range in the first sequence (the gene); the same as [sequence1Range]. */
    val geneRange: Range get() = sequence1Range

    /** The aligned range of the first sequence, as SubstitutionCounts reads it (its length). */
    val sequence: Range get() = sequence1Range

    /** The aligned part of the first sequence. */
    val reference: S get() = sequence1.getRange(sequence1Range)

    /** [mutations] in the coordinates of [reference]. */
    fun mutations(): Mutations<S> = mutations.move(-sequence1Range.lower)

    override fun toString(): String = "$sequence1Range -> $sequence2Range: $mutations ($score)"

    /**
     * sequence1 (as an object, so a parent sequence registered as known is written as a reference),
     * mutations, the two ranges (lower, upper) and the score.
     */
    class SerializerImpl : TagValueSerializer {
        override fun write(output: MicDataOutput, o: Any) {
            o as Alignment<*>
            output.writeObject(o.sequence1)
            output.writeObject(o.mutations)
            output.writeInt(o.sequence1Range.lower)
            output.writeInt(o.sequence1Range.upper)
            output.writeInt(o.sequence2Range.lower)
            output.writeInt(o.sequence2Range.upper)
            output.writeDouble(o.score.toDouble())
        }

        override fun read(input: MicDataInput): Any = readAlignment<Nothing>(input)

        @Suppress("UNCHECKED_CAST")
        private fun <S : Sequence<S>> readAlignment(input: MicDataInput): Alignment<S> {
            val sequence1 = input.readObject(Sequence::class.java) as S?
                ?: error("Error on read ${Sequence::class}, expected not null, but was null")
            val mutations = input.readObject(Mutations::class.java) as Mutations<S>?
                ?: error("Error on read ${Mutations::class}, expected not null, but was null")
            val range1 = Range(input.readInt(), input.readInt())
            val range2 = Range(input.readInt(), input.readInt())
            return Alignment(sequence1, mutations, range1, range2, input.readDouble().toFloat())
        }
    }
}
