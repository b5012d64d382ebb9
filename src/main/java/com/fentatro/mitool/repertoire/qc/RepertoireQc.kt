/*
 * Computes summary quality-control figures for a repertoire from its nucleotide variants, its
 * amino-acid variants and an optional mutation-calling report. A single stateless call to
 * buildReport filters the variant list several times, sums read and molecule counts, and packs
 * everything into an immutable Report. The report only changes the amino-acid-mutation-exceeded
 * figures, and only when it says those variants were dropped.
 */
package com.fentatro.mitool.repertoire.qc

import com.fentatro.mitool.repertoire.callmutations.RepertoireCallMutationsReport
import com.fentatro.mitool.repertoire.container.AaVariant
import com.fentatro.mitool.repertoire.container.AssignStatus
import com.fentatro.mitool.repertoire.container.Variant

/**
 * Pure roll-up of repertoire quality-control metrics from a loaded dataset and the optional
 * `call-mutations` report.
 */
object RepertoireQc {

    /**
     * Read fractions use the summed reads of the passed variants as the denominator; only the
     * exceeded fraction adds the dropped reads back in.
     */
    data class Report(
        val ntVariants: Long,
        val aaVariants: Long,
        val totalReads: Long,
        val hasUmi: Boolean,
        val frameShiftVariants: Long,
        val frameShiftReads: Long,
        val frameShiftReadFraction: Double,
        val aaMutationsExceededVariants: Long,
        val aaMutationsExceededReads: Long,
        val aaMutationsExceededReadFraction: Double,
        val aaMutationsExceededMolecules: Long,
        val aaMutationsExceededDropped: Boolean,
        val assignmentRun: Boolean,
        /** Per-[AssignStatus] metrics; null if no assignment run. */
        val assignment: Map<String, Bucket>?,
        val novelVariants: Long?,
        val novelReadFraction: Double?,
        /** #amino-acid variants grouped by their [AaVariant.ntVariantCount] synonymous replicates. */
        val synonymousReplicateHistogram: Map<Int, Int>,
    )

    /**
     * readFraction is this bucket's reads divided by all reads of the passed variants, or 0.0 when
     * there are none.
     */
    data class Bucket(val variants: Long, val reads: Long, val readFraction: Double)

    @JvmStatic
    fun buildReport(
        variants: List<Variant>,
        aaVariants: List<AaVariant>,
        report: RepertoireCallMutationsReport?,
    ): Report {
        val frameShift = variants.filter { it.frameShift }
        val exceeded = variants.filter { it.aaMutationsExceeded }
        /**
         * A missing report counts as not dropped, so the tagged variants are counted instead.
         */
        val dropped = report?.aaMutationsExceededDropped == true

        // When the report says exceeded variants were dropped, the report carries the totals;
        // otherwise count the tagged variants.
        val exceededVariants = if (dropped) report!!.aaMutationsExceededVariants else exceeded.size.toLong()
        val exceededReads = if (dropped) report!!.aaMutationsExceededReads else exceeded.sumOf { it.readCount }
        /**
         * Variants without a molecule count add 0 to the sum.
         */
        val exceededMolecules = if (dropped) report!!.aaMutationsExceededMolecules else exceeded.sumOf { it.moleculeCount ?: 0L }

        val totalReads = variants.sumOf { it.readCount }

        /**
         * Guards against division by zero: an empty or zero-read dataset yields 0.0 fractions
         * instead of NaN.
         */
        fun ratio(whole: Long, part: Long): Double = if (whole == 0L) 0.0 else part.toDouble() / whole

        // Dropped reads are not part of the surviving variants, so they are added back for this fraction.
        val exceededReadFraction = ratio(totalReads + if (dropped) exceededReads else 0L, exceededReads)

        /**
         * UMI data is assumed present as soon as one variant carries a molecule count.
         */
        val hasUmi = variants.any { it.moleculeCount != null }
        /**
         * One variant with a status is enough to treat assignment as run; variants with no status
         * then fall into no bucket.
         */
        val assignment = variants.any { it.assignStatus != null }

        val assignmentMetrics: Map<String, Bucket>? = if (assignment) {
            // Every status gets an entry keyed by its enum name, even when it has zero variants.
            AssignStatus.values().associate { status ->
                val group = variants.filter { it.assignStatus == status }
                val reads = group.sumOf { it.readCount }
                status.name to Bucket(group.size.toLong(), reads, ratio(totalReads, reads))
            }
        } else null
        /**
         * Computed always, but reported only when assignment ran, so the novel fields stay null
         * otherwise.
         */
        val novel = variants.filter { it.assignStatus == AssignStatus.UNASSIGNED }

        /**
         * The histogram keys are sorted ascending; for example, counts 1, 1 and 3 give {1=2, 3=1}.
         */
        return Report(
            ntVariants = variants.size.toLong(),
            aaVariants = aaVariants.size.toLong(),
            totalReads = totalReads,
            hasUmi = hasUmi,
            frameShiftVariants = frameShift.size.toLong(),
            frameShiftReads = frameShift.sumOf { it.readCount },
            frameShiftReadFraction = ratio(totalReads, frameShift.sumOf { it.readCount }),
            aaMutationsExceededVariants = exceededVariants,
            aaMutationsExceededReads = exceededReads,
            aaMutationsExceededReadFraction = exceededReadFraction,
            aaMutationsExceededMolecules = exceededMolecules,
            aaMutationsExceededDropped = dropped,
            assignmentRun = assignment,
            assignment = assignmentMetrics,
            novelVariants = if (assignment) novel.size.toLong() else null,
            novelReadFraction = if (assignment) ratio(totalReads, novel.sumOf { it.readCount }) else null,
            synonymousReplicateHistogram = aaVariants
                .groupingBy { it.ntVariantCount }
                .eachCount()
                .toSortedMap(),
        )
    }
}
