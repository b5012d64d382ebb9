package com.fentatro.core.mutations

import com.fentatro.core.Range
import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.Sequence
import com.fentatro.search.MutationCodes.DELETION
import com.fentatro.search.MutationCodes.INSERTION
import com.fentatro.search.MutationCodes.SUBSTITUTION
import com.fentatro.search.MutationCodes.code as toCode
import com.fentatro.search.MutationCodes.deletion
import com.fentatro.search.MutationCodes.fromCode
import com.fentatro.search.MutationCodes.insertion
import com.fentatro.search.MutationCodes.isDeletion
import com.fentatro.search.MutationCodes.isInsertion
import com.fentatro.search.MutationCodes.isSubstitution
import com.fentatro.search.MutationCodes.position as positionOf
import com.fentatro.search.MutationCodes.substitution
import com.fentatro.search.MutationCodes.type as typeOf
import com.fentatro.search.MutationCodes.withPosition

/**
 * Immutable list of substitutions, deletions and insertions turning a sequence (seq1) into another
 * (seq2), each mutation one int:
 *
 * - bits 12..31: position in seq1 (signed);
 * - bits 10..11: type, 1 insertion, 2 substitution, 3 deletion;
 * - bits 5..9: code of the seq1 letter (substitution, deletion), else 0;
 * - bits 0..4: code of the seq2 letter (substitution, insertion), else 0.
 *
 * An insertion at p goes before the letter p (at p = seq1 length, after the last letter).
 * Mutations are kept in order of position and, at one position, insertions (in their order) come
 * before the substitution or deletion of the letter.
 */
class Mutations<S : Sequence<S>>(val alphabet: Alphabet<S>, vararg mutations: Int) {
    private val mutations: IntArray = mutations

    fun size(): Int = mutations.size

    fun getMutation(index: Int): Int = mutations[index]

    /** Copy of the mutation ints. */
    fun asArray(): IntArray = mutations.clone()

    /** The mutation ints in order. */
    fun asRange(): List<Int> = mutations.asList()

    fun asSequence(): kotlin.sequences.Sequence<Int> = mutations.asSequence()

    /** Number of insertions minus number of deletions: length of seq2 minus length of seq1. */
    val lengthDelta: Int
        get() = mutations.count { isInsertion(it) } - mutations.count { isDeletion(it) }

    fun countOfIndels(): Int = mutations.count { !isSubstitution(it) }

    /** Applies the mutations to [sequence] (seq1), giving seq2. */
    fun mutate(sequence: S): S {
        val builder = alphabet.createBuilder().ensureCapacity(sequence.size() + lengthDelta)
        var next = 0 // next seq1 letter not yet copied
        for (m in mutations) {
            val position = positionOf(m)
            while (next < position) builder.append(sequence.codeAt(next++))
            when (typeOf(m)) {
                INSERTION -> builder.append(toCode(m))
                SUBSTITUTION -> {
                    builder.append(toCode(m))
                    next = position + 1
                }
                else -> next = position + 1
            }
        }
        while (next < sequence.size()) builder.append(sequence.codeAt(next++))
        return builder.createAndDestroy()
    }

    /** Mutations turning seq2 back into seq1, in seq2 coordinates. */
    fun invert(): Mutations<S> {
        var delta = 0
        val result = IntArray(mutations.size)
        for ((i, m) in mutations.withIndex()) {
            val position = positionOf(m) + delta
            result[i] = when (typeOf(m)) {
                INSERTION -> {
                    ++delta
                    deletion(position, toCode(m))
                }
                DELETION -> {
                    --delta
                    insertion(position, fromCode(m))
                }
                else -> substitution(position, toCode(m), fromCode(m))
            }
        }
        return Mutations(alphabet, *result)
    }

    /**
     * Mutations of seq1 into seq3, where [other] turns seq2 (the result of these mutations) into
     * seq3. Changes of a letter made here and undone by [other] (substitution back, insertion then
     * deletion, deletion then insertion of the same letter) leave nothing.
     */
    fun combineWith(other: Mutations<S>): Mutations<S> {
        val a = mutations
        val b = other.mutations
        val result = ArrayList<Int>(a.size + b.size)
        var ia = 0
        var ib = 0
        var delta = 0 // seq2 position minus seq1 position of unchanged letters
        while (ia < a.size || ib < b.size) {
            if (ib == b.size) {
                result.add(a[ia++])
                continue
            }
            val mb = b[ib]
            val jb = positionOf(mb)
            if (ia == a.size) {
                result.add(withPosition(mb, jb - delta))
                ++ib
                continue
            }
            val ma = a[ia]
            val pa = positionOf(ma)
            val ja = pa + delta
            when {
                // b acts before the next change of a: on an unchanged letter or a gap between them
                jb < ja || (jb == ja && typeOf(mb) == INSERTION && !(typeOf(ma) == DELETION && fromCode(ma) == toCode(mb))) -> {
                    result.add(withPosition(mb, jb - delta))
                    ++ib
                }
                jb == ja && typeOf(mb) == INSERTION -> { // re-insertion of the deleted letter
                    --delta
                    ++ia
                    ++ib
                }
                ja < jb || typeOf(ma) == DELETION -> {
                    result.add(ma)
                    if (typeOf(ma) == INSERTION) ++delta else if (typeOf(ma) == DELETION) --delta
                    ++ia
                }
                // b changes the letter a inserted or substituted
                typeOf(ma) == INSERTION -> {
                    if (typeOf(mb) == SUBSTITUTION) result.add(insertion(pa, toCode(mb)))
                    ++delta
                    ++ia
                    ++ib
                }
                else -> {
                    if (typeOf(mb) == DELETION) result.add(deletion(pa, fromCode(ma)))
                    else if (toCode(mb) != fromCode(ma)) result.add(substitution(pa, fromCode(ma), toCode(mb)))
                    ++ia
                    ++ib
                }
            }
        }
        return Mutations(alphabet, *result.toIntArray())
    }

    /** The mutations with every position shifted by [offset]. */
    fun move(offset: Int): Mutations<S> =
        Mutations(alphabet, *IntArray(mutations.size) { withPosition(mutations[it], positionOf(mutations[it]) + offset) })

    /**
     * Mutations falling in [from, to): substitutions and deletions of letters from..to-1 and
     * insertions at from+1..to, i.e. the ones that [convertToSeq2Position] puts inside the range.
     */
    fun extractAbsoluteMutationsForRange(from: Int, to: Int): Mutations<S> =
        Mutations(alphabet, *mutations.filter {
            val p = positionOf(it)
            if (isInsertion(it)) p in from + 1..to else p in from until to
        }.toIntArray())

    /** As [extractAbsoluteMutationsForRange], with positions relative to the range start. */
    fun extractRelativeMutationsForRange(range: Range): Mutations<S> =
        extractAbsoluteMutationsForRange(range.lower, range.upper).move(-range.lower)

    /**
     * Position in seq2 of the seq1 letter at [seq1Position] (insertions at that position come
     * before it). For a deleted letter returns -p - 1, p the seq2 position where it would stand.
     */
    fun convertToSeq2Position(seq1Position: Int): Int {
        var result = seq1Position
        for (m in mutations) {
            val position = positionOf(m)
            if (position > seq1Position) break
            when (typeOf(m)) {
                INSERTION -> ++result
                DELETION -> if (position == seq1Position) return -result - 1 else --result
            }
        }
        return result
    }

    /**
     * Text form: S{from}{position}{to}, D{from}{position} and I{position}{to} joined by
     * [separator], e.g. "SA2T,DG5,I7C".
     */
    @JvmOverloads
    fun encode(separator: String = ""): String = mutations.joinToString(separator) { m ->
        when (typeOf(m)) {
            SUBSTITUTION -> "S${alphabet.codeToSymbol(fromCode(m))}${positionOf(m)}${alphabet.codeToSymbol(toCode(m))}"
            DELETION -> "D${alphabet.codeToSymbol(fromCode(m))}${positionOf(m)}"
            else -> "I${positionOf(m)}${alphabet.codeToSymbol(toCode(m))}"
        }
    }

    override fun equals(other: Any?): Boolean =
        other is Mutations<*> && other.alphabet == alphabet && other.mutations.contentEquals(mutations)

    override fun hashCode(): Int = 31 * alphabet.hashCode() + mutations.contentHashCode()

    override fun toString(): String = encode(",")

    companion object {
        @JvmField
        val EMPTY_NUCLEOTIDE_MUTATIONS: Mutations<NucleotideSequence> = Mutations(NucleotideSequence.ALPHABET)

        private val TEXT = Regex("""S(\w)(-?\d+)(\w)|D(\w)(-?\d+)|I(-?\d+)(\w)""")

        /** Reads the text form that [encode] writes, with any separator. */
        @JvmStatic
        fun <S : Sequence<S>> decode(alphabet: Alphabet<S>, text: String): Mutations<S> {
            fun code(symbol: String) = alphabet.symbolToCode(symbol[0].uppercaseChar())
            val codes = TEXT.findAll(text).map { m ->
                val g = m.groupValues
                when {
                    g[1].isNotEmpty() -> substitution(g[2].toInt(), code(g[1]), code(g[3]))
                    g[4].isNotEmpty() -> deletion(g[5].toInt(), code(g[4]))
                    else -> insertion(g[6].toInt(), code(g[7]))
                }
            }.toList()
            return Mutations(alphabet, *codes.toIntArray())
        }
    }
}
