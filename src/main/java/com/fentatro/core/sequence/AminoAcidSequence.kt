package com.fentatro.core.sequence

import com.fentatro.core.Range
import com.fentatro.search.NucleotideCodeInfo

/**
 * Protein sequence: the 20 amino acids, '*' for a stop codon and '_' for an incomplete codon,
 * plus the wildcards X (any), B (D/N), Z (E/Q) and J (I/L).
 */
class AminoAcidSequence private constructor(
    private val codes: ByteArray,
    @Suppress("UNUSED_PARAMETER") owned: Boolean
) : Sequence<AminoAcidSequence>() {
    /** Parses the text (case-insensitive). */
    constructor(sequence: String) : this(ALPHABET.parse(sequence).codes, true)

    override fun getAlphabet(): Alphabet<AminoAcidSequence> = ALPHABET

    override fun size(): Int = codes.size

    override fun codeAt(position: Int): Byte = codes[position]

    override fun getRange(from: Int, to: Int): AminoAcidSequence {
        if (from == 0 && to == codes.size) return this
        return AminoAcidSequence(codes.copyOfRange(from, to), true)
    }

    /** Number of stop codons ('*'). */
    fun numberOfStops(): Int = codes.count { it == STOP }

    /**
     * Amino acid of a nucleotide position: [aminoAcidPosition] and the offset of the nucleotide
     * in its codon, [positionInTriplet].
     */
    class AminoAcidPosition(val aminoAcidPosition: Int, val positionInTriplet: Int)

    private class Builder : ArraySequenceBuilder<AminoAcidSequence>() {
        override fun create(codes: ByteArray) = AminoAcidSequence(codes, true)
    }

    companion object {
        private const val BASIC = "ARNDCQEGHILKMFPSTWYV*_"
        private val WILDCARDS = listOf('X' to BASIC, 'B' to "DN", 'Z' to "EQ", 'J' to "IL")
        private val STOP = BASIC.indexOf('*').toByte()
        private val INCOMPLETE = BASIC.indexOf('_').toByte()

        /** Letters in code order; matchingCodes lists the basic codes, then every overlapping letter. */
        private fun letters(): Array<NucleotideCodeInfo> {
            val sets = BASIC.map { it to it.toString() } + WILDCARDS
            return Array(sets.size) { code ->
                val (symbol, set) = sets[code]
                val basic = set.map { BASIC.indexOf(it).toByte() }
                val others = sets.indices.filter { other ->
                    other >= BASIC.length && other != code && sets[other].second.any { it in set }
                }.map { it.toByte() }
                val self = if (code >= BASIC.length) listOf(code.toByte()) else emptyList()
                NucleotideCodeInfo(symbol, code.toByte(), basic.size.toByte(), (basic + self + others).toByteArray())
            }
        }

        @JvmField
        val ALPHABET: Alphabet<AminoAcidSequence> =
            object : Alphabet<AminoAcidSequence>("aminoacid", 2, BASIC.length, letters()) {
                override fun createBuilder(): SequenceBuilder<AminoAcidSequence> = Builder()
            }

        @JvmField
        val EMPTY = AminoAcidSequence(ByteArray(0), true)

        /** Standard genetic code, index 16 * b1 + 4 * b2 + b3 with bases ordered T, C, A, G. */
        private const val CODONS = "FFLLSSSSYY**CC*WLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG"

        /** Position in T, C, A, G order of the nucleotide codes A=0, G=1, C=2, T=3. */
        private val TCAG = intArrayOf(2, 3, 1, 0)

        /**
         * Amino acid code of a codon; a codon with wildcards gives the letter covering all its
         * possible amino acids (or X).
         */
        @JvmStatic
        internal fun aminoAcidOf(n1: Byte, n2: Byte, n3: Byte): Byte {
            val nt = NucleotideSequence.ALPHABET
            var mask = 0L
            for (a in nt.codeToWildcard(n1).basicCodes)
                for (b in nt.codeToWildcard(n2).basicCodes)
                    for (c in nt.codeToWildcard(n3).basicCodes) {
                        val symbol = CODONS[16 * TCAG[a.toInt()] + 4 * TCAG[b.toInt()] + TCAG[c.toInt()]]
                        mask = mask or (1L shl BASIC.indexOf(symbol))
                    }
            return ALPHABET.allWildcards.firstOrNull { it.mask == mask }?.code ?: ALPHABET.symbolToCode('X')
        }

        /** Translates the codons starting at [frame] (0, 1 or 2); the incomplete tail is dropped. */
        @JvmStatic
        fun translate(sequence: NucleotideSequence, frame: Int): AminoAcidSequence =
            translate(sequence, TranslationParameters.fromLeft(frame))

        /**
         * Translates the full triplets laid out by [parameters]; an incomplete codon in the centre
         * becomes '_', incomplete codons at the ends are dropped.
         */
        @JvmStatic
        fun translate(sequence: NucleotideSequence, parameters: TranslationParameters): AminoAcidSequence {
            val units = translatedUnits(sequence.size(), parameters)
            return AminoAcidSequence(ByteArray(units.size) {
                val r = units[it]
                if (r.length() == 3) aminoAcidOf(sequence.codeAt(r.lower), sequence.codeAt(r.lower + 1), sequence.codeAt(r.lower + 2))
                else INCOMPLETE
            }, true)
        }

        /**
         * Splits [0, ntLength) into consecutive ranges following [parameters]: the full triplets,
         * the incomplete centre codon (two anchors) and the incomplete pieces at the ends, each
         * shorter than 3.
         */
        @JvmStatic
        fun triplets(ntLength: Int, parameters: TranslationParameters): List<Range> {
            val left = parameters.leftOffset
            val right = parameters.rightOffset
            val result = ArrayList<Range>()
            fun piece(from: Int, to: Int) {
                if (from < to) result += Range(from, to)
            }
            if (left != null && right != null) {
                val end = ntLength - right
                if (end < left) {
                    piece(0, ntLength)
                    return result
                }
                val full = (end - left) / 3
                val leftCount = (full + 1) / 2
                val centre = left + 3 * leftCount
                val centreEnd = centre + (end - left) % 3
                piece(0, left)
                for (i in 0 until leftCount) piece(left + 3 * i, left + 3 * i + 3)
                piece(centre, centreEnd)
                for (i in 0 until full - leftCount) piece(centreEnd + 3 * i, centreEnd + 3 * i + 3)
                piece(end, ntLength)
            } else if (left != null) {
                val start = minOf(left, ntLength)
                val count = (ntLength - start) / 3
                piece(0, start)
                for (i in 0 until count) piece(start + 3 * i, start + 3 * i + 3)
                piece(start + 3 * count, ntLength)
            } else {
                val end = maxOf(ntLength - requireNotNull(right), 0)
                val first = end % 3
                piece(0, first)
                for (i in 0 until end / 3) piece(first + 3 * i, first + 3 * i + 3)
                piece(end, ntLength)
            }
            return result
        }

        /** The ranges of [triplets] that give an amino acid: full triplets and the centre codon. */
        private fun translatedUnits(ntLength: Int, parameters: TranslationParameters): List<Range> {
            val all = triplets(ntLength, parameters)
            if (parameters.leftOffset == null || parameters.rightOffset == null)
                return all.filter { it.length() == 3 }
            val end = ntLength - parameters.rightOffset
            return all.filter { it.lower >= parameters.leftOffset && it.upper <= end && end >= parameters.leftOffset }
        }

        /**
         * Amino acid holding nucleotide [ntPosition] of a sequence of [ntLength] translated with
         * [parameters]. Positions before the first codon give (0, 0) and positions after the last
         * one (or the end, [ntLength]) give (size, 0); null for positions outside [0, ntLength]
         * or without [parameters] (no reading frame).
         */
        @JvmStatic
        fun convertNtPositionToAA(ntPosition: Int, ntLength: Int, parameters: TranslationParameters?): AminoAcidPosition? {
            if (parameters == null || ntPosition < 0 || ntPosition > ntLength) return null
            val units = translatedUnits(ntLength, parameters)
            for ((i, r) in units.withIndex()) {
                if (ntPosition < r.lower) return AminoAcidPosition(i, 0)
                if (ntPosition < r.upper) return AminoAcidPosition(i, ntPosition - r.lower)
            }
            return AminoAcidPosition(units.size, 0)
        }
    }
}
