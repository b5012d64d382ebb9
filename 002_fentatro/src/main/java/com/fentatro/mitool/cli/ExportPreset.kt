/*
 * Writes the default parameter set for the refine-tags step to the output path. The parameter spec
 * comes either from a named preset or from the header of a file that was already processed into
 * .mic form. The source option yields a pair in which only one side is non-null, and run picks the
 * spec from whichever side is set. The spec is then resolved through paramsResolver, and the
 * result is serialized with the shared JSON mapper.
 */
package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.groups.mutuallyExclusiveOptions
import com.github.ajalt.clikt.parameters.groups.required
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.InputFileType
import com.fentatro.app.ValidationException
import com.fentatro.mitool.MiToolParamsBundle
import com.fentatro.mitool.MiToolParamsSpec
import com.fentatro.qc.JsonSupport
import com.fentatro.qc.MicRecordReader
import com.fentatro.qc.ParamsOverrides

class ExportPreset : CliktCommand(
    name = "export-preset",
    help = "Export preset from file or name."
) {
    // Either a preset name or a file whose header holds the parameters
    private val source by mutuallyExclusiveOptions<Pair<String?, java.nio.file.Path?>>(
        option("--preset", help = "Name of preset.")
            .convert { it to null },

        option("--mitool-file", help = "File that was processed by MiTool")
            .path(mustExist = true, canBeDir = false, mustBeReadable = true).convert { null to it },
    ).required()

    private val output by argument(help = "Output where to print preset")
        .path()
        .withType(InputFileType.YAML)

    override fun run() {
        // The group is required, and each option fills only its own side of the pair, so
        // presetName is non-null whenever micFile is null.
        val (presetName, micFile) = source
        val paramsSpec =
            if (micFile != null) {
                // The file's type is checked before it is opened, so a wrong input fails before
                // any parsing starts.
                ValidationException.requireFileType(micFile, InputFileType.MIC)
                // The reader stays open only long enough to read the header's stored spec.
                MicRecordReader(micFile).use { r -> r.header.paramsSpec }
            } else MiToolParamsSpec(presetName!!)

        // resolve returns a pair, and only its first element is written.
        val defaultParams = paramsResolver.resolve(paramsSpec).first

        JsonSupport.mapper().writeValue(output.toFile(), defaultParams)
    }

    /**
     * Bound to the refineTags section of the bundle with an empty overrides hook. The resolved
     * values therefore come from the spec alone.
     */
    private val paramsResolver = object : MiToolParamsResolver<RefineTags.Params>(MiToolParamsBundle::refineTags) {
        override fun paramsOverrides(f: ParamsOverrides<RefineTags.Params>) {}
    }
}
