/*
 * Bundles the result of one parse-command run (parse statistics, an optional trimmer report, and
 * the run's command line, input and output files and version) into a Jackson-mapped MiToolReport.
 * Text output comes only from the two nested reports: writeReport renders the parse section first,
 * then the trimmer section after it.
 */
package com.fentatro.mitool.report

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.mitool.MiToolCommandDescriptor
import com.fentatro.mitool.MiToolReport
import com.fentatro.search.Formats

@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    isGetterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    setterVisibility = JsonAutoDetect.Visibility.DEFAULT,
    creatorVisibility = JsonAutoDetect.Visibility.DEFAULT,
    fieldVisibility = JsonAutoDetect.Visibility.DEFAULT
)
data class ParseCmdReport(
    @JsonProperty("parseReport")
    val parseReport: ParseReport,
    @JsonProperty("trimmerReport")
    val trimmerReport: ReadTrimmerReport?,
    @Deprecated(
        "Embeds host-dependent values (e.g. resolved --threads N) that break .mic byte-stability. " +
            "Omitted from the .mic footer; will be removed entirely in a future release."
    )
    override val commandLine: String,
    override val inputFiles: List<String>,
    override val outputFiles: List<String>,
    override val version: String,
) : MiToolReport {
    /**
     * The command name comes from the ParseCmd descriptor, which ties this report to that command.
     */
    override fun command(): String = MiToolCommandDescriptor.ParseCmd.command

    override fun writeReport(formats: Formats) {
        parseReport.writeReport(formats)
        // When no trimmer report is present, nothing is appended, so the output holds only the
        // parse section.
        trimmerReport?.writeReport(formats)
    }
}
