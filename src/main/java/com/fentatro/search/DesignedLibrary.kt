package com.fentatro.search

import com.fentatro.core.sequence.AminoAcidSequence
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.repertoire.container.AaVariant
import com.fentatro.mitool.repertoire.container.AssignStatus
import com.fentatro.mitool.repertoire.container.Variant

/**
 * A designed-variants library built from one or both known sets (nt and/or aa), used to classify
 * variants against them.
 *
 * [ntKnownSets] / [aaKnownSets] are optional but at least one is required. When no aa set is given
 * and an nt set is, the nt set is translated (frame 0) to build the aa index.
 */
class DesignedLibrary(
    internal val ntKnownSets: List<NamedSequence<NucleotideSequence>>?,
    internal val aaKnownSets: List<NamedSequence<AminoAcidSequence>>?,
    /** Edit budget used for the searches of both indexes. */
    budget: Int
) {
    private val ntIndex: SequenceClassifier<NucleotideSequence>?
    private val aaEntries: List<NamedSequence<AminoAcidSequence>>?
    private val aaIndex: SequenceClassifier<AminoAcidSequence>?

    init {
        // With both sets null there would be no index, so construction fails with
        // IllegalArgumentException.
        require(ntKnownSets != null || aaKnownSets != null) { "At least one of the nt / aa known sets must be supplied." }
        ntIndex = ntKnownSets?.let { SequenceClassifier(NucleotideSequence.ALPHABET, it, budget) }
        // aa entries: an explicit aa set, else the nt set translated (frame 0).
        aaEntries = aaKnownSets ?: ntKnownSets?.map {
            // No in-frame filter here, unlike idToAaKey and knownAaPairs: every nt entry gets an
            // aa entry.
            NamedSequence(it.name, AminoAcidSequence.translate(it.sequence, 0))
        }
        aaIndex = aaEntries?.let { SequenceClassifier(AminoAcidSequence.ALPHABET, it, budget) }
    }

    /** known aa sequence → known aa key, for sets that ship explicit aa sequences (first key wins). */
    internal val knownAaByKey: Map<AminoAcidSequence, String>? = aaKnownSets?.let { aaSets ->
        HashMap<AminoAcidSequence, String>().also { m -> for (s in aaSets) m.putIfAbsent(s.sequence, s.name) }
    }

    /** known nt id → known aa id, so each assigned designed sequence resolves to a known aa key. */
    private val idToAaKey: Map<String, String>? = if (ntKnownSets != null && knownAaByKey != null) {
        buildMap {
            for (s in ntKnownSets) {
                // Out-of-frame nt entries get no aa key, and neither do in-frame ones whose
                // translation is absent from the explicit aa set.
                if (!isInFrame(s.sequence)) continue
                val aaKey = knownAaByKey[AminoAcidSequence.translate(s.sequence, 0)]
                if (aaKey != null) put(s.name, aaKey)
            }
        }
    } else null

    val ntCount: Int = ntKnownSets?.size ?: 0
    /**
     * Counts entries with duplicates. For example, two nt entries that translate to the same
     * protein give aaCount 2 and uniqueAaCount 1.
     */
    val aaCount: Int = aaEntries?.size ?: 0
    /** True when only an nt set was supplied — the aa column is then the assignment the nt set implies. */
    val ntOnly: Boolean = (aaKnownSets == null && ntKnownSets != null)
    /** Designed-aa library size (distinct aa sequences), from the aa entries. */
    val uniqueAaCount: Int = aaEntries?.let { entries -> entries.distinctBy { it.sequence }.size } ?: 0

    /** Count reported by the nt index; 0 without an nt set. */
    val ntIndexSize: Int get() = ntIndex?.insertedCount ?: 0

    /**
     * Known aa entries as (aa key, aa sequence) — for persisting the table.
     * From explicit aa-set entries when supplied, else translated (frame 0) from the in-frame known nt
     * and deduplicated; the aa key is then the [AaKeyHasher] hash.
     */
    fun knownAaPairs(): List<Pair<String, AminoAcidSequence>>? = when {
        // Explicit aa entries pass through unchanged, duplicates included. Only the nt-derived
        // path dedupes.
        aaKnownSets != null -> aaKnownSets.map { it.name to it.sequence }
        ntKnownSets != null -> ntKnownSets.filter { isInFrame(it.sequence) }
            .map { AminoAcidSequence.translate(it.sequence, 0) }
            .distinct()
            .map { AaKeyHasher.hash(it) to it }
        else -> null
    }

    /**
     * Checks length only. For example, 12 nt is 4 codons and passes, while 13 nt fails.
     */
    companion object { internal fun isInFrame(ntSeq: NucleotideSequence): Boolean = ntSeq.size() % 3 == 0 }

    /**
     * count is rows seen and total is the sum of their read counts. For example, rows with 5 and 7
     * reads give count 2 and total 12.
     */
    class Tally {
        var count: Long = 0
        var total: Long = 0

        fun add(n: Long) {
            count++
            total += n
        }
    }

    /** Result of classifying a window: the reassigned rows plus the nt and aa assignment totals. */
    class AssignResult(
        val variants: List<Variant>,
        val aaVariants: List<AaVariant>,
        val assignedStats: Tally,
        val unassignedStats: Tally,
        val ambiguousStats: Tally,
        val aaAssigned: Int,
        val aaUnassigned: Int,
        val aaAmbiguous: Int
    )

    /**
     * Classify a collected window against both indexes, assigning known keys and distances.
     * [progressName] is handed to the port that feeds the nt assignment.
     */
    fun assign(variants: List<Variant>, aaVariants: List<AaVariant>, progressName: String?): AssignResult {
        val assignedStats = Tally(); val unassignedStats = Tally(); val ambiguousStats = Tally()

        /**
         * Without an nt index the input list is returned as is and all three tallies stay zero.
         */
        val newVariants: List<Variant> = ntIndex?.let { index ->
            val out = ArrayList<Variant>(variants.size)
            // Rows are read through the port so progress is reported; take() returns null once all
            // rows are consumed.
            val assignPb = CountingPorts.fromCollection(variants)
            progressName?.let { assignPb.withProgressReport(it) }
            var v = assignPb.take()
            while (v != null) {
                val a = index.classify(v.ntSeq.sequence)
                out += when (a) {
                    is Assignment.Assigned -> {
                        assignedStats.add(v.readCount)
                        // knownAaKey is null when idToAaKey is null or the id has no entry in it.
                        v.copy(knownNtKey = a.id, nMutationsToKnown = a.distance,
                            assignStatus = AssignStatus.ASSIGNED,
                            knownAaKey = idToAaKey?.get(a.id))
                    }
                    is Assignment.Ambiguous -> {
                        ambiguousStats.add(v.readCount)
                        v.copy(knownNtKey = null, nMutationsToKnown = a.distance,
                            assignStatus = AssignStatus.AMBIGUOUS, knownAaKey = null)
                    }
                    Assignment.Unassigned -> {
                        unassignedStats.add(v.readCount)
                        // Every assignment field is overwritten, so no key from the input row
                        // survives the copy.
                        v.copy(knownNtKey = null, nMutationsToKnown = null,
                            assignStatus = AssignStatus.UNASSIGNED, knownAaKey = null)
                    }
                }
                v = assignPb.take()
            }
            out
        } ?: variants

        var aaAssigned = 0; var aaUnassigned = 0; var aaAmbiguous = 0
        /**
         * aa rows only bump row counters, not read totals. Without an aa index they pass through
         * and the counters stay 0.
         */
        val newAaVariants: List<AaVariant> = aaIndex?.let { index ->
            aaVariants.map { v ->
                when (val a = index.classify(v.aaSeq)) {
                    is Assignment.Assigned -> { aaAssigned++; AaVariant.withKnownAssignment(v, a.id, a.distance, AssignStatus.ASSIGNED) }
                    is Assignment.Ambiguous -> { aaAmbiguous++; AaVariant.withKnownAssignment(v, null, a.distance, AssignStatus.AMBIGUOUS) }
                    Assignment.Unassigned -> { aaUnassigned++; AaVariant.withKnownAssignment(v, null, null, AssignStatus.UNASSIGNED) }
                }
            }
        } ?: aaVariants

        return AssignResult(newVariants, newAaVariants, assignedStats, unassignedStats, ambiguousStats, aaAssigned, aaUnassigned, aaAmbiguous)
    }

    /** Designed nt sequence (+ its known aa key) — the shape of one designed-nt table row. */
    data class DesignedNtRow(val id: String, val seq: NucleotideSequence, val knownAaKey: String?)
}
