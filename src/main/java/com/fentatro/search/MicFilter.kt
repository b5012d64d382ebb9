package com.fentatro.search

import com.fentatro.core.motif.Motif
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.container.MicHeader
import com.fentatro.mitool.container.MicRecord

/**
 * Each predicate is built once per header, so extractor lookup happens before any record is
 * tested.
 */
interface MicFilter {
    /**
     * Returns predicate that is used for each MicRecord in data stream to decide if the record
     * should be keep, or not.
     */
    fun createPredicate(micHeader: MicHeader): (MicRecord) -> Boolean

    object MicFilters {
        data class SequencesEqual(private val lhs: SequenceExtractor2, private val rhs: SequenceExtractor2) :
            MicFilter {
            override fun createPredicate(header: MicHeader): (MicRecord) -> Boolean {
                val l = lhs.extract(header)
                val r = rhs.extract(header)
                // If both extractions are null, null == null is true, so records missing both
                // values count as equal.
                return { record ->
                    l(record)?.sequence == r(record)?.sequence
                }
            }
        }

        /**
         * True if the sequence extracted by lhs has the motif's length and matches the motif
         */
        data class SequenceMatch private constructor(
            private val lhs: SequenceExtractor2,
            private val motif: Motif<NucleotideSequence>
        ) : MicFilter {
            /**
             * The motif string is parsed once when the filter is built, not per record.
             */
            constructor(lhs: SequenceExtractor2, motif: String) : this(lhs, NucleotideSequence(motif).toMotif())

            override fun createPredicate(micHeader: MicHeader): (MicRecord) -> Boolean {
                val v = lhs.extract(micHeader)
                // A record without the extracted value never matches.
                return { record ->
                    v(record)?.let {
                        val seq = it.sequence
                        /**
                         * matches at offset 0 only checks the motif's span. Without the size
                         * check, a longer sequence with a matching prefix would pass.
                         */
                        seq.size() == motif.size()
                                && motif.matches(seq, 0)
                    } ?: false
                }
            }
        }

        /**
         * Logical [or] expression operation
         * [or] expression is true if either operand1 or operand2 is true
         */
        data class Or(
            private val operand1: MicFilter,
            private val operand2: MicFilter
        ) : MicFilter {
            override fun createPredicate(micHeader: MicHeader): (MicRecord) -> Boolean {
                val p1 = operand1.createPredicate(micHeader)
                val p2 = operand2.createPredicate(micHeader)

                // Both predicates are created up front, but p2 runs only when p1 returns false.
                return { record -> p1(record) || p2(record) }
            }
        }


        /**
         * Logical [and] expression operation
         * [and] expression is true if both operand1 and operand2 are true
         */
        data class And(
            private val operand1: MicFilter,
            private val operand2: MicFilter
        ) : MicFilter {
            override fun createPredicate(micHeader: MicHeader): (MicRecord) -> Boolean {
                val p1 = operand1.createPredicate(micHeader)
                val p2 = operand2.createPredicate(micHeader)

                // p2 runs only when p1 returns true.
                return { record -> p1(record) && p2(record) }
            }
        }


        /**
         * Logical [not] expression operation
         * [not] expression is true if nested is false
         */
        data class Not(
            private val nested: MicFilter
        ) : MicFilter {
            override fun createPredicate(micHeader: MicHeader): (MicRecord) -> Boolean {
                val p = nested.createPredicate(micHeader)
                // Negating SequenceMatch turns a record with no extracted value into a match.
                return { record -> !p(record) }
            }
        }
    }
}
