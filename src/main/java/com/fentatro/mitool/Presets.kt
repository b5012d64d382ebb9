/*
 * Supplies mitool parameter presets by name, reading bundles from a YAML resource packaged with
 * the code or, for names prefixed with "local:", from YAML files on disk. getBundle finds a raw
 * bundle. The three resolvers built by createResolver each pull one section (parse, refineTags or
 * consensus) out of that bundle, passing GlobalPresetResolver over this object as the fallback.
 * PresetResolver combines their results into one MiToolParamsBundle. The packaged map is parsed
 * once when the object is initialized, while local files are read again on every lookup.
 */
package com.fentatro.mitool

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fentatro.app.ApplicationException
import com.fentatro.app.logger
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.cli.ListRawParams
import com.fentatro.cli.RawParams
import com.fentatro.cli.SingleRawParams
import com.fentatro.mitool.cli.Consensus
import com.fentatro.mitool.cli.Parse
import com.fentatro.mitool.cli.RefineTags
import com.fentatro.search.GlobalPresetResolver
import com.fentatro.search.JsonSupport
import com.fentatro.search.ParamsBundleResolver
import com.fentatro.search.Resolver
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.reflect.KProperty1

object Presets {
    /**
     * Directories searched for local presets, in order: the code source location, then the working
     * directory. A path whose existence check throws is dropped with a warning, so initialization
     * does not fail.
     */
    private val presetDirs =
        listOfNotNull(
            Presets::class.java.protectionDomain.codeSource?.location?.toURI()?.let { Paths.get(it) },
            Paths.get("."),
        ).filter {
            try {
                Files.exists(it)
            } catch (e: Exception) {
                logger.warn { e.stackTraceToString() }
                false
            }
        }

    class MiToolParamsBundleRaw(
        @JsonProperty("inheritFrom") override val inheritFrom: String? = null,
        @JsonProperty("parse") val parse: SingleRawParams<Parse.Params>? = null,
        @JsonProperty("refineTags") val refineTags: SingleRawParams<RefineTags.Params>? = null,
        @JsonProperty("consensus") val consensus: ListRawParams<Consensus.Params>? = null
    ) : AbstractPresetBundleRaw<MiToolParamsBundleRaw>

    /** Reads the preset files, which are YAML. */
    private val yamlMapper = JsonSupport.createObjectMapper(YAMLFactory())

    /**
     * If the resource is missing, !! throws NullPointerException during object initialization, so
     * every use of Presets fails.
     */
    private val presets: Map<String, MiToolParamsBundleRaw> =
        object {}.javaClass.getResourceAsStream("/mitool_presets.yaml")!!.use {
            yamlMapper.readValue(it, object : TypeReference<Map<String, MiToolParamsBundleRaw>>() {})
        }

    private fun findBundle(name: String): MiToolParamsBundleRaw {
        // For "local:base", each directory is tried in order, checking base.yaml before base.yml.
        // The first existing file is parsed, so an earlier directory wins.
        if (name.startsWith("local:")) {
            val fileName = name.substring("local:".length)
            presetDirs.forEach { dir ->
                listOf(".yaml", ".yml").forEach suffix@{ suffix ->
                    val f = dir.resolve("$fileName$suffix")
                    if (Files.exists(f)) {
                        return yamlMapper.readValue(f.toFile(), object : TypeReference<MiToolParamsBundleRaw>() {})
                    }
                }
            }
            throw ApplicationException("Can't find local preset with name \"$name\"")
        } else {
            // An unknown name raises IllegalArgumentException, which is wrapped so the outer
            // message names the preset.
            try {
                return presets[name]
                    ?: throw IllegalArgumentException("No preset with name \"$name\"")
            } catch (e: Exception) {
                throw RuntimeException("Error resolving \"$name\"", e)
            }
        }
    }

    /**
     * Builds a resolver for one bundle section; property selects the section, and its name appears
     * in the null-value error message.
     */
    private fun <T> createResolver(property: KProperty1<MiToolParamsBundleRaw, RawParams<T>?>): Resolver<T> =
        object : Resolver<T>() {
            override fun nullErrorMessage(globalName: String) =
                "No value for ${property.name} in $globalName"

            override fun invoke(name: String) =
                getBundle(name).resolve(
                    name = name,
                    property = property,
                    fallbackResolver = GlobalPresetResolver(Presets),
                    nonNullResolver = nonNullResolver
                )
        }

    fun getBundle(name: String) =
        findBundle(name)

    /** The raw bundle of a preset name; where a preset's inheritFrom is looked up. */
    val globalResolver: (String) -> Any? = { name -> getBundle(name) }

    val parseResolver = createResolver(MiToolParamsBundleRaw::parse)

    val refineTagsResolver = createResolver(MiToolParamsBundleRaw::refineTags)

    val consensusResolver = createResolver(MiToolParamsBundleRaw::consensus)

    object PresetResolver : ParamsBundleResolver<MiToolParamsBundle> {
        override fun isExternalPreset(presetName: String) = presetName.startsWith("local:")

        // A missing consensus section becomes an empty list, while the parse and refineTags
        // results are passed on as their resolvers return them.
        override fun resolvePreset(name: String): MiToolParamsBundle = MiToolParamsBundle(
            parseResolver.invoke(name),
            refineTagsResolver.invoke(name),
            consensusResolver.invoke(name).orEmpty()
        )
    }
}
