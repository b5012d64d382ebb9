/*
 * Holds the per-tag counts from one correction step and writes them to a ReportWriter as lines
 * labelled with the tag name. When written as ratios, diversity figures are set against
 * inputDiversity and read figures against inputCount. When correctionRan is false, only the input
 * figures and the whitelist filter are written.
 */
package com.fentatro.mitool.refinement

import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.qc.ReportWriter
import com.fentatro.util.FormatUtils

data class TagCorrectionStepReport(
    @JsonProperty("tagName")
    val tagName: String,
    @JsonProperty("inputGroups")
    val inputGroups: Long,
    @JsonProperty("inputDiversity")
    val inputDiversity: Long,
    @JsonProperty("inputCount")
    val inputCount: Long,
    @JsonProperty("coreDiversity")
    val coreDiversity: Long,
    @JsonProperty("coreCount")
    val coreCount: Long,
    @JsonProperty("directlyCorrectedDiversity")
    val directlyCorrectedDiversity: Long,
    @JsonProperty("directlyCorrectedCount")
    val directlyCorrectedCount: Long,
    @JsonProperty("filteredDiversity")
    val filteredDiversity: Long,
    @JsonProperty("filteredCount")
    val filteredCount: Long,
    @JsonProperty("recursivelyCorrected")
    val recursivelyCorrected: Long,
    @JsonProperty("diversityFilteredByWhitelist")
    val diversityFilteredByWhitelist: Long,
    @JsonProperty("outputDiversity")
    val outputDiversity: Long,
    @JsonProperty("outputCount")
    val outputCount: Long,
    @JsonProperty("correctionRan")
    val correctionRan: Boolean = true
) {
    fun write(fa: ReportWriter) {
        if (correctionRan) {
            // The group line is left out when there is exactly one group.
            if (inputGroups != 1L)
                fa.add("$tagName input groups", inputGroups)
            fa.add("$tagName input diversity", inputDiversity)
            fa.addRatio("$tagName output diversity", outputDiversity, inputDiversity)
            fa.add("$tagName input reads", inputCount)
            fa.addRatio("$tagName output reads", outputCount, inputCount)
            fa.add(
                "$tagName mean reads per tag",
                FormatUtils.PERCENT_FORMAT.format(1.0 * inputCount / inputDiversity)
            )
            fa.addRatio("$tagName input core diversity", coreDiversity, inputDiversity)
            fa.addRatio("$tagName input core reads", coreCount, inputCount)
            fa.addRatio("$tagName directly corrected diversity", directlyCorrectedDiversity, inputDiversity)
            fa.addRatio("$tagName directly corrected reads", directlyCorrectedCount, inputCount)
            fa.addRatio("$tagName diversity filtered by tag quality", filteredDiversity, inputDiversity)
            fa.addRatio("$tagName reads filtered by tag quality", filteredCount, inputCount)
            fa.addRatio("$tagName diversity filtered by whitelist", diversityFilteredByWhitelist, inputDiversity)
            // Written as a plain count, unlike the ratio figures above it.
            fa.add("$tagName recursively corrected", recursivelyCorrected)
        } else {
            // Follows the same single-group rule as the corrected branch.
            if (inputGroups != 1L)
                fa.add("$tagName groups", inputGroups)
            fa.add("$tagName diversity", inputDiversity)
            fa.add("$tagName reads", inputCount)
            fa.add(
                "$tagName mean reads per tag",
                FormatUtils.PERCENT_FORMAT.format(1.0 * inputCount / inputDiversity)
            )
            // This is the only ratio written when correction did not run, again set against
            // inputDiversity.
            fa.addRatio("$tagName diversity filtered by whitelist", diversityFilteredByWhitelist, inputDiversity)
        }
    }
}
