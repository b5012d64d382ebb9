package com.fentatro.mitool.report

import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.mitool.MiToolCommandDescriptor
import com.fentatro.mitool.MiToolReport
import com.fentatro.mitool.refinement.TagCorrectionReport
import com.fentatro.search.Formats

/** Report of refine-tags: the files and the report of the tag correction, set when it is done. */
data class TagCorrectionCmdReport(
    @Deprecated(
        "Embeds host-dependent values (e.g. resolved --threads N) that break .mic byte-stability. " +
            "Omitted from the .mic footer; will be removed entirely in a future release."
    )
    @JsonProperty("commandLine")
    override val commandLine: String,
    @JsonProperty("inputFiles")
    override val inputFiles: List<String>,
    @JsonProperty("outputFiles")
    override val outputFiles: List<String>,
    @JsonProperty("version")
    override val version: String,
) : MiToolReport {
    @JsonProperty("correctionReport")
    var correction: TagCorrectionReport? = null

    override fun command(): String = MiToolCommandDescriptor.RefineTagsCmd.command

    override fun writeReport(formats: Formats) {
        correction?.writeReport(formats)
    }
}
