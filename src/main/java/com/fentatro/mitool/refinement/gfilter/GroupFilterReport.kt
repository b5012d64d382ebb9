package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import com.fentatro.search.Formats

/** Report of a [GroupFilter]: the groups and weight it saw and kept, and what each operator found. */
@JsonTypeName("group_filter_report")
data class GroupFilterReport(
    @JsonProperty("operatorReports") val operatorReports: List<OperatorReport>,
    @JsonProperty("numberOfGroups") val numberOfGroups: Long,
    @JsonProperty("numberOfGroupsAccepted") val numberOfGroupsAccepted: Long,
    @JsonProperty("totalWeight") val totalWeight: Double,
    @JsonProperty("totalWeightAccepted") val totalWeightAccepted: Double
) : KeyedFilterReport {
    override fun getNestedReports(): List<KeyedFilterReport> = operatorReports.map { it.operatorReport }

    override fun plus(other: KeyedFilterReport): GroupFilterReport {
        other as? GroupFilterReport ?: throw IllegalArgumentException("Inconsistent report types.")
        require(operatorReports.size == other.operatorReports.size) { "Incompatible reports" }
        return GroupFilterReport(
            operatorReports.zip(other.operatorReports) { a, b -> a + b },
            numberOfGroups + other.numberOfGroups,
            numberOfGroupsAccepted + other.numberOfGroupsAccepted,
            totalWeight + other.totalWeight,
            totalWeightAccepted + other.totalWeightAccepted
        )
    }

    override fun writeReport(formats: Formats) {
        formats.addCount("Groups accepted", numberOfGroupsAccepted, numberOfGroups)
        formats.addCount("Weight accepted", totalWeightAccepted, totalWeight)
        operatorReports.forEachIndexed { i, report ->
            formats.header("Operator #$i:")
            report.operatorReport.writeReport(formats.nested())
        }
    }
}
