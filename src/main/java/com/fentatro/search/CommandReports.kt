package com.fentatro.search

/** The reports of one sample, as the report-table columns read them. */
object CommandReports {
    /** This holder. */
    val instance: CommandReports get() = this

    /** The reports of one sample (any report types), in step order. */
    interface ReportList {
        val reports: List<Any>
    }

    /** The reports of one sample. */
    interface ReportBundle : ReportList
}

/** Typed lookups over report lists. */
object ReportsHolder {
    /** The reports of one sample. */
    interface ReportList : CommandReports.ReportList

    /** The reports of type [T], in list order. */
    inline fun <reified T> CommandReports.ReportList.all(): List<T> = reports.filterIsInstance<T>()

    /** The reports of type [T] of all exported samples. */
    inline fun <reified T> ExportParameters.all(): List<T> = reports.filterIsInstance<T>()
}

/** Report-table metrics read the sample's reports through [ReportBundle]. */
object ReportMetrics {
    /** The reports of one sample. */
    interface ReportBundle : CommandReports.ReportList
}

/** Report-table texts read the sample's reports through [ReportBundle]. */
object Reports {
    /** The reports of one sample. */
    interface ReportBundle : CommandReports.ReportList
}

typealias ReportList = CommandReports.ReportList

/** The reports of one sample, in step order; every report column accepts it. */
class ReportBundle(override val reports: List<Any>) :
    CommandReports.ReportBundle, ReportsHolder.ReportList, ReportMetrics.ReportBundle, Reports.ReportBundle
