/*
 * Counts every record passed to it, and how many of those were accepted, using atomic counters so
 * that concurrent callers can share one report.
 */
package com.fentatro.mitool.report

import com.fentatro.mitool.container.MicRecord
import com.fentatro.util.FormatUtils
import java.util.concurrent.atomic.AtomicLong

class FilterReport {
    private val total = AtomicLong()
    private val accepted = AtomicLong()

    /**
     * Only the flag is used; the record itself is not read.
     */
    fun consume(result: MicRecord, wasAccepted: Boolean) {
        total.incrementAndGet()
        if (wasAccepted) accepted.incrementAndGet()
    }

    fun humanReadable(): String = "Total records: ${total.get()}\n" +
            "Accepted records: ${accepted.get()} (${FormatUtils.percent(accepted.get(), total.get())})"
}
