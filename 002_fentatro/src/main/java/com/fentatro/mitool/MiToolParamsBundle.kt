/*
 * Groups the optional parameter sets for the parse, refineTags and consensus steps into one bundle
 * that is serialized as JSON.
 */
package com.fentatro.mitool

import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.mitool.cli.Consensus
import com.fentatro.mitool.cli.Parse
import com.fentatro.mitool.cli.RefineTags
import com.fentatro.qc.SerializedBy
import com.fentatro.util.KObjectMapperProvider

/**
 * Each field may be null, so a bundle can carry settings for only some steps.
 */
@SerializedBy(enabled = true, provider = KObjectMapperProvider::class)
data class MiToolParamsBundle(
    @JsonProperty("parse")       val parse: Parse.Params?,
    @JsonProperty("refineTags")  val refineTags: RefineTags.Params?,
    @JsonProperty("consensus")   val consensus: Consensus.Params?
)
