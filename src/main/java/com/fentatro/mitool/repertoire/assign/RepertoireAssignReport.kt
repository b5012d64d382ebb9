/*
 * Holds the counts from a repertoire assign run and writes them as a report: known-set sizes and
 * the budget first, then nucleotide-level variant and read buckets, then amino-acid counts. The
 * Jackson annotation lets the properties be picked up for serialization.
 */
package com.fentatro.mitool.repertoire.assign

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.mitool.repertoire.RepertoireReport
import com.fentatro.report.ReportOutput

@JsonAutoDetect
data class RepertoireAssignReport(val knownNtEntries: Int,
                                  val duplicateNtSequencesCollapsed: Int,
                                  val knownAaEntries: Int,
                                  val aaDerivedFromNt: Boolean,
                                  val distinctAaEntries: Int,
                                  val budget: Int,
                                  val ntAssigned: Bucket,
                                  val ntUnassigned: Bucket,
                                  val ntAmbiguous: Bucket,
                                  val aaAssigned: Int,
                                  val aaUnassigned: Int,
                                  val aaAmbiguous: Int,
                                  override val inputFiles: List<String>,
                                  override val outputFiles: List<String>,
                                  override val version: String) : RepertoireReport {

    override fun command() = RepertoireCommandDescriptor.AssignCmd.command

    /**
     * Counts distinct variants and the reads they carry separately, so one bucket can be small in
     * variants yet large in reads.
     */
    data class Bucket(val variants: Long, val reads: Long)

    override fun writeReport(v: ReportOutput) {
        // Reads over all nt buckets; denominator for the per-bucket read shares
        val totalReads = ntAssigned.reads + ntUnassigned.reads + ntAmbiguous.reads
        /**
         * Says whether the aa known set was produced from the nt set or given directly.
         */
        val source = if (aaDerivedFromNt) "derived by translation" else "supplied"
        v.add("Known set", "$knownNtEntries nt entries ($duplicateNtSequencesCollapsed duplicate nt sequences collapsed); $knownAaEntries aa entries ($source, $distinctAaEntries distinct)")
        /**
         * A budget of 0 is labelled exact; any other value, such as 2, prints as the bare number.
         */
        v.add("Budget", if (budget == 0) "0 (exact)" else budget.toString())

        /**
         * With no nt known set the nt buckets are not printed at all, whatever values they hold.
         */
        if (knownNtEntries == 0) {
            v.section("── nt level: not run (no nt known set supplied) ──")
        } else {
            v.section("── nt level (variants; reads) ──")
            v.add("Assigned variants", ntAssigned.variants)
            // Read counts get the total as a second argument, while variant counts are shown
            // alone.
            v.add("Assigned reads", ntAssigned.reads, totalReads)
            v.add("Unassigned (novel) variants", ntUnassigned.variants)
            v.add("Unassigned (novel) reads", ntUnassigned.reads, totalReads)
            v.add("Ambiguous variants", ntAmbiguous.variants)
            v.add("Ambiguous reads", ntAmbiguous.reads, totalReads)
        }

        /**
         * Printed in every case, as plain counts without a denominator.
         */
        v.section("── aa level (aa variants) ──")
        v.add("aa assigned", aaAssigned)
        v.add("aa unassigned", aaUnassigned)
        v.add("aa ambiguous", aaAmbiguous)
    }
}
