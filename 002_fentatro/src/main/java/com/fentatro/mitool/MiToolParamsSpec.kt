/*
 * Refers to a MiToolParamsBundle either by preset name or by embedding the bundle itself. It
 * serializes as JSON with a single base field that holds this reference.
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
import com.fentatro.qc.ObjectMapperHolder
import com.fentatro.qc.SerializedBy
import com.fentatro.util.KObjectMapperProvider

@SerializedBy(enabled = true, provider = KObjectMapperProvider::class)
data class MiToolParamsSpec(
        @JsonAlias("presetAddress")
        @JsonProperty("base")
        override val base: ParamsBundleSpecBase<MiToolParamsBundle>
) : ParamsBundleSpec<MiToolParamsBundle> {
        /**
         * Builds a spec whose base points to a preset by name instead of holding the bundle.
         */
        constructor(presetName: String) : this(ParamsBundleSpecBaseAddress(presetName))
        /**
         * Builds a spec that carries the bundle inline.
         */
        constructor(bundle: MiToolParamsBundle) : this(ParamsBundleSpecBaseEmbedded(bundle))

        /**
         * No mixins are applied, and the list is left out of JSON.
         */
        @get:JsonIgnore
        override val mixins: List<Mixin<MiToolParamsBundle>>
                get() = emptyList()

        /**
         * Returns a new spec built by packAbstractParamsBundle from the Presets.bundles table, the
         * current base and ObjectMapperHolder. This spec itself is left unchanged.
         */
        fun pack() = MiToolParamsSpec(AbstractPresetBundleRaw.packAbstractParamsBundle(Presets.bundles, base, ObjectMapperHolder))
}
