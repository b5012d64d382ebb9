/*
 * Holds one tag's counts from a tag-correction step, with Jackson mapping each constructor
 * parameter to a fixed JSON key, and writes them as labelled rows into a Formats object. The
 * sequenceCorrectionWasPerformed flag picks the report shape: without correction only input totals
 * and whitelist filtering are written, with it the full breakdown follows. JSON may use
 * "correctionRan" as an alternative key for that flag.
 */
package com.fentatro.mitool.refinement

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.search.Formats
import com.fentatro.util.FormatUtils

data class TagCorrectionStepReport(
    @param:JsonProperty("tagName") val tagName: String,
    @param:JsonProperty("inputGroups") val inputGroups: Long,
    @param:JsonProperty("inputDiversity") val inputDiversity: Long,
    @param:JsonProperty("inputCount") val inputCount: Long,
    @param:JsonProperty("coreDiversity") val coreDiversity: Long,
    @param:JsonProperty("coreCount") val coreCount: Long,
    @param:JsonProperty("directlyCorrectedDiversity") val directlyCorrectedDiversity: Long,
    @param:JsonProperty("directlyCorrectedCount") val directlyCorrectedCount: Long,
    @param:JsonProperty("filteredDiversity") val filteredDiversity: Long,
    @param:JsonProperty("filteredCount") val filteredCount: Long,
    @param:JsonProperty("recursivelyCorrected") val recursivelyCorrected: Long,
    @param:JsonProperty("diversityFilteredByWhitelist") val diversityFilteredByWhitelist: Long,
    @param:JsonProperty("outputDiversity") val outputDiversity: Long,
    @param:JsonProperty("outputCount") val outputCount: Long,
    @JsonProperty("sequenceCorrectionWasPerformed")
    @JsonAlias("correctionRan")
    val sequenceCorrectionWasPerformed: Boolean = true,
) {

    /**
     * Rows are added in a fixed order; three-argument add calls pair a part with its input total,
     * diversity against inputDiversity and records against inputCount.
     */
    fun write(formats: Formats) {
        if (!sequenceCorrectionWasPerformed) {
            // The groups row appears only when the group count is not 1, so 3 groups gives a row
            // while a single group gives none.
            if (inputGroups != 1L) {
                formats.add("$tagName groups", inputGroups)
            }
            formats.add("$tagName diversity", inputDiversity)
            formats.add("$tagName records", inputCount)
            // The mean is computed in double, so 1000 records over 250 tags gives 4.0; zero
            // inputDiversity yields NaN or Infinity rather than an exception.
            formats.add("$tagName mean records per tag",
                FormatUtils.PERCENT_FORMAT.format(1.0 * inputCount / inputDiversity))
            formats.add("$tagName diversity filtered by whitelist",
                diversityFilteredByWhitelist, inputDiversity)
            // Returning here keeps the correction-only rows below out of reports for steps where
            // correction did not run.
            return
        }

        if (inputGroups != 1L) {
            formats.add("$tagName input groups", inputGroups)
        }
        formats.add("$tagName input diversity", inputDiversity)
        formats.add("$tagName output diversity",
            outputDiversity, inputDiversity)
        formats.add("$tagName input records", inputCount)
        formats.add("$tagName output records", outputCount, inputCount)
        formats.add("$tagName mean records per tag",
            FormatUtils.PERCENT_FORMAT.format(1.0 * inputCount / inputDiversity))

        // Core, directly corrected and quality-filtered rows each report diversity against
        // inputDiversity and records against inputCount.
        formats.add("$tagName input core diversity",
            coreDiversity, inputDiversity)
        formats.add("$tagName input core records",
            coreCount, inputCount)

        formats.add("$tagName directly corrected diversity",
            directlyCorrectedDiversity, inputDiversity)
        formats.add("$tagName directly corrected records",
            directlyCorrectedCount, inputCount)

        formats.add("$tagName diversity filtered by tag quality",
            filteredDiversity, inputDiversity)
        formats.add("$tagName records filtered by tag quality",
            filteredCount, inputCount)

        formats.add(
            "$tagName diversity filtered by whitelist",
            diversityFilteredByWhitelist, inputDiversity)

        // Unlike the rows above, this count is written without a total.
        formats.add("$tagName recursively corrected", recursivelyCorrected)
    }
}
