/*
 * Carries the thresholds collection and the step reports of a repertoire. addReport does not
 * modify the footer; it builds a new one from what reports.add returns and carries the thresholds
 * over. The serializer writes the thresholds and then the reports, reads them back in the same
 * order, and fails if either one comes back null.
 */
package com.fentatro.mitool.repertoire.container

import com.fentatro.mitool.data.CriticalThresholdCollection
import com.fentatro.mitool.repertoire.RepertoireCommandDescriptor
import com.fentatro.mitool.repertoire.RepertoireReport
import com.fentatro.mitool.repertoire.RepertoireStepReports
import com.fentatro.search.DataClass
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.TagValueSerializer

@DataClass(serializer = RepertoireFooter.SerializerImpl::class)
data class RepertoireFooter(
    internal val thresholds: CriticalThresholdCollection,
    val reports: RepertoireStepReports
) {
    /**
     * Starts with a new thresholds collection and a new reports container, both built with their
     * no-argument constructors.
     */
    constructor() : this(CriticalThresholdCollection(), RepertoireStepReports())

    /**
     * The receiver is left as is, so callers must keep the returned footer to see the new report.
     */
    fun <R : RepertoireReport> addReport(descriptor: RepertoireCommandDescriptor<*, R>, report: R): RepertoireFooter =
        withReports(this, reports.add(descriptor, report))

    class SerializerImpl : TagValueSerializer {
        // Both flags return false, so a footer is declared to be never null and of this exact
        // type.
        override fun isNullable(): Boolean = false

        override fun isOpen(): Boolean = false

        override fun write(output: MicDataOutput, o: Any) {
            o as RepertoireFooter
            output.writeObject(o.thresholds)
            output.writeObject(o.reports)
        }

        override fun read(input: MicDataInput): Any {
            val thresholds = input.readObject(CriticalThresholdCollection::class.java) as CriticalThresholdCollection?
                ?: error("Error on read ${CriticalThresholdCollection::class}, expected not null, but was null")
            val reports = input.readObject(RepertoireStepReports::class.java) as RepertoireStepReports?
                ?: error("Error on read ${RepertoireStepReports::class}, expected not null, but was null")
            return RepertoireFooter(thresholds, reports)
        }
    }

    companion object {
        private fun create(thresholds: CriticalThresholdCollection, reports: RepertoireStepReports) =
            RepertoireFooter(thresholds, reports)

        /**
         * Keeps the thresholds of the given footer and puts in the given reports.
         */
        private fun withReports(footer: RepertoireFooter, reports: RepertoireStepReports) =
            RepertoireFooter.create(footer.thresholds, reports)
    }
}
