/*
 * Groups the optional parameters of each command into one bundle that is stored as JSON through
 * the given object mapper provider.
 */
package com.fentatro.mitool

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import com.fentatro.mitool.cli.Consensus
import com.fentatro.mitool.cli.Parse
import com.fentatro.mitool.cli.RefineTags
import com.fentatro.search.DataClass
import com.fentatro.util.KObjectMapperProvider
import com.fentatro.util.ObjectOrListSerializer

@DataClass(asJson = true, objectMapperProvider = KObjectMapperProvider::class)
data class MiToolParamsBundle(
    @JsonProperty("parse")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val parse: Parse.Params?,
    @JsonProperty("refineTags")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val refineTags: RefineTags.Params?,
    @JsonProperty("consensus")
    @JsonSerialize(using = ObjectOrListSerializer.Serializer::class)
    @JsonDeserialize(using = ObjectOrListSerializer.Deserializer::class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val consensus: List<Consensus.Params>,
) {
    /**
     * Gives null only when all three parts are unset. With parse null, refineTags null and
     * consensus empty the result is null, but one consensus entry keeps the bundle.
     */
    fun nullIfEmpty() = if (parse == null && refineTags == null && consensus.isEmpty())
        null else this
}
