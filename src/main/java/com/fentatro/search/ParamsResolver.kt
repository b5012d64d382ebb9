/*
 * Resolves a parameters object from a bundle spec: the base bundle is resolved and its mixins
 * applied, the params are read from the bundle, the subclass overrides are folded over them, then
 * validated, transformed and optionally logged. Subclasses declare the overrides and may hook
 * validation or the failure when the bundle has no params. resolve returns the bundle together
 * with the final params.
 */
package com.fentatro.search

import com.fentatro.app.logger
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.cli.ParamsBundleSpec
import com.fentatro.cli.withOverrides

abstract class ParamsResolver<B : Any, P : Any>(
    private val bundleResolver: ParamsBundleResolver<B>,
    private val paramsName: String,
    private val paramsProperty: B.() -> P?,
) {
    protected open fun validateBundle(bundle: B) {}
    protected open fun validateParams(params: P) {}

    /**
     * Returns Nothing, so an override must also throw rather than return.
     */
    protected open fun noParams(): Nothing {
        throw RuntimeException("No parameters for \"$paramsName\"")
    }

    protected abstract fun paramsOverrides(builder: ParamsOverrideBuilder<P>)

    fun resolve(
        spec: ParamsBundleSpec<B>,
        printParameters: Boolean = true,
        validate: Boolean = true,
        paramsTransformer: (P) -> P = { it },
    ): Pair<B, P> {
        val bundle = AbstractPresetBundleRaw.applyMixins(
            spec.mixins,
            AbstractPresetBundleRaw.resolveBase(bundleResolver, spec.base)
        )

        if (validate) {
            validateBundle(bundle)
        }

        // noParams never returns, so the cast to P only satisfies the type checker.
        @Suppress("UNCHECKED_CAST")
        val nonOverriddenParams = bundle.paramsProperty()
            ?: noParams() as P

        // Collect the overrides declared by the subclass, then apply them in order
        val overrides = mutableListOf<ParamsOverride<P>>()
        withOverrides({ paramsOverrides(this) }) { overrides += it }
        // Each override gets the previous result, so later ones win; with none, the bundle's
        // params pass through unchanged.
        val params = overrides.fold(nonOverriddenParams) { p, m -> m.apply(p) }

        if (validate) {
            validateParams(params)
        }

        // Validation ran on the untransformed params, so the transformer's output is not checked.
        val transformed = paramsTransformer(params)

        if (printParameters) {
            logger.debug { "The following analysis parameters will be used:" }
            logger.debug { mapper().writeValueAsString(transformed) + "====================" }
        }

        return bundle to transformed
    }
}
