package com.fentatro.search

import com.fentatro.cli.withOverrides
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/**
 * Collects the overrides of a parameters object of type [T] (see [OverrideBuilder]). The forms
 * taking the property as the first argument do the same as the extension forms.
 */
interface ParamsOverrideBuilder<T> {
    fun addOverride(override: POverride<T>)

    /** Overrides of the nested object held by the property: `prop.update { setIfNotNull(…) }`. */
    val <P> KProperty1<T, P>.update: Updater<P>

    fun <P> KProperty1<T, P>.setIfNotNull(value: P?)
    fun KProperty1<T, Boolean>.setIfTrue(value: Boolean)
    fun KProperty1<T, Boolean>.resetIfTrue(value: Boolean)
    fun <P : Collection<*>> KProperty1<T, P>.setIfNotEmpty(value: P)
    fun <P : Map<*, *>> KProperty1<T, P>.setIfNotEmpty(value: P)
    fun <P> KProperty1<T, P>.setTo(value: P)
    fun <P> KProperty1<T, P>.updateBy(action: (P) -> P)
    fun <P> KProperty1<T, Collection<P>>.append(value: P)
    fun <P> KProperty1<T, Collection<P>>.appendAll(value: Collection<P>)
    fun <P> KProperty1<T, P>.applyAfterClone(clone: (P) -> P, action: (P) -> Unit)
    fun <P> KProperty1<T, P>.jsonOverrideWith(jsonOverridesMap: Map<String, String>)
    fun jsonOverrideWith(jsonOverridesMap: Map<String, String>)

    fun <P> setIfNotNull(property: KProperty<P>, value: P?) = property.of<P>().setIfNotNull(value)
    fun setIfTrue(property: KProperty<Boolean>, value: Boolean) = property.of<Boolean>().setIfTrue(value)
    fun resetIfTrue(property: KProperty<Boolean>, value: Boolean) = property.of<Boolean>().resetIfTrue(value)
    fun <P : Collection<*>> setIfNotEmpty(property: KProperty<P>, value: P) = property.of<P>().setIfNotEmpty(value)
    fun <P : Map<*, *>> setIfNotEmpty(property: KProperty<P>, value: P) = property.of<P>().setIfNotEmpty(value)
    fun <P> jsonOverrideWith(property: KProperty<P>, jsonOverridesMap: Map<String, String>) =
        property.of<P>().jsonOverrideWith(jsonOverridesMap)

    /** The property as a member of [T] (the argument forms take any property to avoid JVM name clashes). */
    @Suppress("UNCHECKED_CAST")
    private fun <P> KProperty<P>.of(): KProperty1<T, P> = this as KProperty1<T, P>

    /** Receives the overrides of a nested object. */
    interface Updater<P> {
        fun addOverride(transformer: POverride<P>)

        /** Adds the overrides declared in [block], applied in order, as one override. */
        operator fun invoke(block: ParamsOverrideBuilder<P>.() -> Unit) {
            val overrides = mutableListOf<ParamsOverride<P>>()
            withOverrides(block) { overrides += it }
            addOverride { p -> overrides.fold(p) { acc, o -> o.apply(acc) } }
        }
    }
}
