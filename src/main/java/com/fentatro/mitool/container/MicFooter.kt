/*
 * Holds a footer's threshold collection and step reports, and turns it into the stream format and
 * back. The annotation selects SerializerImplV2, which writes the thresholds and then the reports.
 * SerializerImplV1 writes only the thresholds, so a footer it reads gets default-constructed
 * reports.
 */
package com.fentatro.mitool.container

import com.fentatro.mitool.MiTollStepReports
import com.fentatro.mitool.MiToolCommandDescriptor
import com.fentatro.mitool.MiToolReport
import com.fentatro.mitool.data.CriticalThresholdCollection
import com.fentatro.search.DataClass
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.TagValueSerializer

@DataClass(serializer = MicFooter.SerializerImplV2::class)
data class MicFooter(
    val thresholds: CriticalThresholdCollection = CriticalThresholdCollection(),
    val reports: MiTollStepReports = MiTollStepReports()
) {
    /**
     * Builds a new footer that keeps the same thresholds and takes whatever reports.addReport
     * returns; both fields are val, so the receiver's own references never change.
     */
    fun <R : MiToolReport> addReport(
        descriptor: MiToolCommandDescriptor<*, R>,
        report: R
    ): MicFooter =
        MicFooter(
            thresholds = thresholds,
            reports = reports.addReport(descriptor, report)
        )

    // Legacy format: reports were not stored, so they are read back empty
    class SerializerImplV1 : TagValueSerializer {
        // Both footer serializers return false for these two flags, so V1 and V2 differ only in
        // which fields they write and read.
        override fun isReference(): Boolean = false

        override fun handlesReference(): Boolean = false

        override fun write(output: MicDataOutput, value: Any) {
            // Any reports on the value are not written, so a footer that goes through V1 comes
            // back without them.
            output.writeObject((value as MicFooter).thresholds)
        }

        override fun read(input: MicDataInput): Any {
            // If readObject yields null, checkNotNull throws IllegalStateException with this
            // message, so a missing threshold block aborts the read instead of falling back to a
            // default.
            val thresholds = checkNotNull(input.readObject(CriticalThresholdCollection::class.java)) {
                "Error on read ${CriticalThresholdCollection::class}, expected not null, but was null"
            }
            return MicFooter(thresholds = thresholds)
        }
    }

    class SerializerImplV2 : TagValueSerializer {
        override fun isReference(): Boolean = false

        override fun handlesReference(): Boolean = false

        override fun write(output: MicDataOutput, value: Any) {
            // The cast throws ClassCastException if the value passed in is not a MicFooter.
            value as MicFooter
            output.writeObject(value.thresholds)
            // Reports are written after thresholds, and read requests them back in that same
            // order.
            output.writeObject(value.reports)
        }

        override fun read(input: MicDataInput): Any {
            val thresholds = checkNotNull(input.readObject(CriticalThresholdCollection::class.java)) {
                "Error on read ${CriticalThresholdCollection::class}, expected not null, but was null"
            }
            // In V2 data both fields are mandatory: a null for either one throws rather than using
            // the constructor defaults.
            val reports = checkNotNull(input.readObject(MiTollStepReports::class.java)) {
                "Error on read ${MiTollStepReports::class}, expected not null, but was null"
            }
            return MicFooter(
                thresholds = thresholds,
                reports = reports
            )
        }
    }
}
