/*
 * Command-line command that writes a resolved MiTool parameter bundle to a YAML file. Its source
 * is either a preset name or a MIC file whose header carries the params spec, and exactly one must
 * be given. Either way a MiToolParamsSpec goes to a resolver with no overrides, and the bundle it
 * returns is serialized with a YAML-backed object mapper.
 */
package com.fentatro.mitool.cli

import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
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
import com.fentatro.search.ParamsOverrideBuilder
import com.fentatro.search.JsonSupport
import com.fentatro.search.MicRecordReader

class ExportPreset : CliktCommand(
    name = "export-preset",
    help = "Export preset from file or name."
) {
    /**
     * Each option becomes a pair with the other slot null, so run can destructure it and choose
     * the source by which slot is non-null.
     */
    private val source by mutuallyExclusiveOptions(
        option("--preset", help = "Name of preset.").convert { it to null },
        option("--mitool-file", help = "File that was processed by MiTool")
            .path(mustExist = true, canBeDir = false, mustBeReadable = true)
            .convert { null to it }
    ).required()

    private val output by argument(help = "Output where to print preset").path().withType(InputFileType.YAML)

    private val paramsResolver = object : MiToolParamsResolver<RefineTags.Params>(
        MiToolParamsBundle::refineTags
    ) {
        override fun paramsOverrides(builder: ParamsOverrideBuilder<RefineTags.Params>) {
            // No overrides
        }
    }

    override fun run() {
        val (presetName, file) = source
        val params = if (file != null) {
            // Files not of MIC type are rejected before any reader is opened.
            ValidationException.requireFileType(file, InputFileType.MIC)
            MicRecordReader(file).use { reader ->
                reader.header.paramsSpec
            }
        } else {
            MiToolParamsSpec(presetName!!)
        }

        // Only the first element of the resolver's result is kept, cast to the bundle type.
        val bundle = paramsResolver.resolve(params).first as MiToolParamsBundle

        JsonSupport.createObjectMapper(YAMLFactory()).writeValue(output.toFile(), bundle)
    }
}
