/*
 * Maps command-line options from the CmdBase onto a Params override builder, and rejects a
 * resolved Params whose pattern is empty. Each option goes through a setIfNotNull, setIfTrue or
 * setIfNotEmpty call, so an option the user left unset does not override the value from the params
 * bundle.
 */
package com.fentatro.mitool.cli

import com.github.ajalt.clikt.core.PrintMessage
import com.fentatro.app.ValidationException
import com.fentatro.mitool.MiToolParamsBundle
import com.fentatro.mitool.cli.Parse.CmdBase
import com.fentatro.mitool.cli.Parse.Params
import com.fentatro.mitool.tag.TagType
import com.fentatro.search.ParamsOverrideBuilder
import kotlin.io.path.readText
import kotlin.reflect.KProperty1

class BaseParamsResolver(
    private val base: CmdBase,
    paramsProperty: KProperty1<MiToolParamsBundle, Params?>
) : MiToolParamsResolver<Params>(paramsProperty) {
    override fun paramsOverrides(k: ParamsOverrideBuilder<Params>) {
        k.setIfNotNull(Params::pattern,
            when (val p = base.pattern) {
                is CmdBase.PatternSource.Immediate -> p.str
                is CmdBase.PatternSource.FromFile -> p.file.readText()
                null -> null
            })
        k.setIfNotNull(Params::maxErrorBudget, base.maxBudgetOpt)
        k.setIfTrue(Params::unstranded, base.unstrandedOpt)
        k.setIfNotNull(Params::trimmingQualityThreshold, base.trimmingQualityThreshold)
        k.setIfNotNull(Params::trimmingWindowSize, base.trimmingWindowSize)
        k.setIfNotEmpty(Params::trimTags, base.trimTags)
        // Tag type names are converted before the call, and an unknown name throws
        // ValidationException. Duplicate names collapse in the set.
        k.setIfNotEmpty(
            Params::trimTagTypes,
            base.trimTagTypes
                .map { TagType.fromName(it) ?: throw ValidationException("Unknown tag type $it") }.toSet()
        )
        k.setIfNotNull(Params::limit, base.limit)
    }

    override fun validateParams(params: Params) {
        // An empty pattern, including one read from an empty file, is reported through
        // PrintMessage as an error.
        if (params.pattern.isEmpty())
            throw PrintMessage("Pattern is empty", error = true)
    }
}
