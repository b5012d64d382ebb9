/*
 * Says where a MiToolParamsBundle comes from: a preset name or a bundle embedded in the spec. pack
 * resolves that base through the preset resolver and factories and wraps the result in a new spec.
 */
package com.fentatro.mitool

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.cli.Mixin
import com.fentatro.cli.ParamsBundleSpec
import com.fentatro.cli.ParamsBundleSpecBase
import com.fentatro.cli.ParamsBundleSpecBaseAddress
import com.fentatro.cli.ParamsBundleSpecBaseEmbedded
import com.fentatro.search.DataClass
import com.fentatro.search.ParamsBundleFactories
import com.fentatro.util.KObjectMapperProvider

@DataClass(asJson = true, objectMapperProvider = KObjectMapperProvider::class)
data class MiToolParamsSpec(
    @JsonProperty("base")
    @JsonAlias("presetAddress")
    override val base: ParamsBundleSpecBase<MiToolParamsBundle>
) : ParamsBundleSpec<MiToolParamsBundle> {
    /**
     * Points at a named preset that is looked up later.
     */
    constructor(presetName: String) : this(ParamsBundleSpecBaseAddress(presetName))

    /**
     * Carries the bundle inside the spec itself.
     */
    constructor(bundle: MiToolParamsBundle) : this(ParamsBundleSpecBaseEmbedded(bundle))

    /**
     * This spec never has mixins, and JsonIgnore keeps the empty list out of the JSON.
     */
    @get:JsonIgnore
    override val mixins: List<Mixin<MiToolParamsBundle>>
        get() = emptyList()

    fun pack() = MiToolParamsSpec(AbstractPresetBundleRaw.pack(Presets.PresetResolver, base, ParamsBundleFactories))
}
