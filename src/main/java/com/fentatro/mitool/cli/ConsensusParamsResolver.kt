/*
 * Resolves consensus-step parameters by applying the command's options on top of the parameters
 * the selector takes from the bundle. JSON overrides go in first. Tag lists and tag types replace
 * the defaults only when their options are non-empty. Boolean options can only set or reset a
 * flag.
 */
package com.fentatro.mitool.cli

import com.fentatro.app.ValidationException
import com.fentatro.mitool.MiToolParamsBundle
import com.fentatro.mitool.cli.Consensus.CmdBase
import com.fentatro.mitool.cli.Consensus.Params
import com.fentatro.mitool.tag.TagType
import com.fentatro.search.ParamsOverrideBuilder

class ConsensusParamsResolver(private val base: CmdBase,
                              selector: (MiToolParamsBundle) -> Params) : MiToolParamsResolver<Params>("consensus", selector) {
    override fun paramsOverrides(builder: ParamsOverrideBuilder<Params>) {
        builder.jsonOverrideWith(Params::parameters, base.overrides)
        builder.setIfNotEmpty(Params::groupingTags, base.groupingTagsOpt)
        // Each tag type name is parsed, and an unknown name fails validation instead of being
        // dropped.
        builder.setIfNotEmpty(Params::groupingTagTypes, base.groupingTagTypesOpt.map {
            TagType.parse(it) ?: throw ValidationException("Unknown tag type $it", false)
        })
        builder.setIfNotEmpty(Params::payloadTags, base.assembleTagsOpt)
        builder.setIfNotEmpty(Params::payloadTagTypes, base.assembleTagTypesOpt.map {
            TagType.parse(it) ?: throw ValidationException("Unknown tag type $it", false)
        })
        // The infer option can only turn inference on, and the separate dont-infer option can only
        // turn it off.
        builder.setIfTrue(Params::inferMinRecordsPerConsensus, base.inferMinRecordsPerConsensus)
        builder.resetIfTrue(Params::inferMinRecordsPerConsensus, base.dontInferMinRecordsPerConsensus)
        builder.setIfTrue(Params::saveUnusedReads, base.saveUnusedReads)
        builder.setIfTrue(Params::saveDiscardedReads, base.saveDiscardedReads)
    }
}
