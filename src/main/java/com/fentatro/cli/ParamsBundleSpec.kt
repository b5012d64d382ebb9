package com.fentatro.cli

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/** Which parameter bundle to use: a base preset plus the mixins applied on top of it. */
interface ParamsBundleSpec<B> {
    val base: ParamsBundleSpecBase<B>
    val mixins: List<Mixin<B>>
}

/** The base preset of a [ParamsBundleSpec]: named, or given inline. The JSON field tells the two apart. */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(
    JsonSubTypes.Type(ParamsBundleSpecBaseAddress::class),
    JsonSubTypes.Type(ParamsBundleSpecBaseEmbedded::class),
)
sealed interface ParamsBundleSpecBase<B>

/** A base preset given by name (looked up by a [com.fentatro.search.ParamsBundleResolver]). */
data class ParamsBundleSpecBaseAddress<B>(
    @JsonProperty("presetAddress") val presetAddress: String
) : ParamsBundleSpecBase<B>

/** A base preset given inline, as the bundle itself. */
data class ParamsBundleSpecBaseEmbedded<B>(
    @JsonProperty("bundle") val bundle: B
) : ParamsBundleSpecBase<B>

/** A change applied to a resolved bundle. */
fun interface Mixin<B> {
    fun apply(bundle: B): B
}
