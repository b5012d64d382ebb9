/*
 * Turns typed property operations on a parameter object T into overrides and hands each one to
 * addOverride from ParamsOverrideBuilder, in call order. Each helper builds a setter or an updater
 * function for one KProperty1 through AbstractPresetBundleRaw and wraps it in POverride. The
 * conditional helpers record nothing when their input is null, false or empty, so only supplied
 * values override the preset. The two jsonOverrideWith forms apply string-keyed JSON overrides
 * through ObjectOverrider, either to one property's value or to the whole object.
 */
package com.fentatro.search

import com.fentatro.cli.AbstractPresetBundleRaw
import kotlin.reflect.KProperty1

abstract class OverrideBuilder<T> : ParamsOverrideBuilder<T> {
    override val <P> KProperty1<T, P>.update: ParamsOverrideBuilder.Updater<P>
        get() {
            val property = this
            return object : ParamsOverrideBuilder.Updater<P> {
                override fun addOverride(transformer: POverride<P>) {
                    // NullSafeFunction wraps the caller's transformer before it becomes an updater
                    // for this property.
                    val override = AbstractPresetBundleRaw.updaterOf(property, NullSafeFunction(transformer))
                    this@OverrideBuilder.addOverride(POverride(override))
                }
            }
        }

    override fun <P> KProperty1<T, P>.setIfNotNull(value: P?) {
        if (value != null) {
            val override = AbstractPresetBundleRaw.setterOf(this, value)
            addOverride(POverride(override))
        }
    }

    override fun KProperty1<T, Boolean>.setIfTrue(value: Boolean) {
        if (value) {
            val override = AbstractPresetBundleRaw.setterOf(this, true)
            addOverride(POverride(override))
        }
    }

    /**
     * A true flag records an override that sets the property to false; a false flag records
     * nothing.
     */
    override fun KProperty1<T, Boolean>.resetIfTrue(value: Boolean) {
        if (value) {
            val override = AbstractPresetBundleRaw.setterOf(this, false)
            addOverride(POverride(override))
        }
    }

    override fun <P : Collection<*>> KProperty1<T, P>.setIfNotEmpty(value: P) {
        if (value.isNotEmpty()) {
            val override = AbstractPresetBundleRaw.setterOf(this, value)
            addOverride(POverride(override))
        }
    }

    override fun <P : Map<*, *>> KProperty1<T, P>.setIfNotEmpty(value: P) {
        if (value.isNotEmpty()) {
            val override = AbstractPresetBundleRaw.setterOf(this, value)
            addOverride(POverride(override))
        }
    }

    override fun <P> KProperty1<T, P>.setTo(value: P) {
        val override = AbstractPresetBundleRaw.setterOf(this, value)
        addOverride(POverride(override))
    }

    override fun <P> KProperty1<T, P>.updateBy(action: (P) -> P) {
        // A null current value stays null and action is never called on it.
        val override = AbstractPresetBundleRaw.updaterOf(this) { v: P? -> if (v != null) action(v) else null }
        addOverride(POverride(override))
    }

    override fun <P> KProperty1<T, Collection<P>>.append(value: P) {
        // Kotlin's plus returns a new list holding the old elements followed by value, leaving the
        // original collection unchanged.
        val override = AbstractPresetBundleRaw.updaterOf(this) { collection: Collection<P> -> collection + value }
        addOverride(POverride(override))
    }

    override fun <P> KProperty1<T, Collection<P>>.appendAll(value: Collection<P>) {
        val override = AbstractPresetBundleRaw.updaterOf(this) { collection: Collection<P> -> collection + value }
        addOverride(POverride(override))
    }


    override fun <P> KProperty1<T, P>.applyAfterClone(clone: (P) -> P, action: (P) -> Unit){
        // Cloning first means action mutates the copy, which becomes the new value, rather than
        // the current instance.
        val overrideLambda: (P) -> P = { old ->
            val p = clone(old)
            action(p)
            p
        }
        val override = AbstractPresetBundleRaw.updaterOf(this,overrideLambda)
        addOverride(POverride(override))
    }


    override fun <P> KProperty1<T, P>.jsonOverrideWith(
        jsonOverridesMap: Map<String, String>
    ) {
        if (jsonOverridesMap.isNotEmpty()) {
            // A null current value throws IllegalStateException naming the override map, and a
            // null result from ObjectOverrider throws RuntimeException.
            val override =
                AbstractPresetBundleRaw.updaterOf(this) { it: P ->
                    if (it == null) throw IllegalStateException("Failed to apply the following override (NPE): $jsonOverridesMap")
                    // The runtime class of the current value, not P, decides which type the JSON
                    // overrides are read into.
                    ObjectOverrider.override(JsonSupport.objectMapper(), it, it!!::class.java, jsonOverridesMap)
                        ?: throw RuntimeException("Failed to override some parameter.")
                }
            addOverride(POverride(override))
        }
    }

    override fun jsonOverrideWith(
        jsonOverridesMap: Map<String, String>
    ) {
        if (jsonOverridesMap.isNotEmpty()) {
            // The override receives and returns the whole parameter object rather than one
            // property, with the same null and failure checks as above.
            addOverride {
                if (it == null) throw IllegalStateException("Failed to apply the following override (NPE): $jsonOverridesMap")
                ObjectOverrider.override(JsonSupport.objectMapper(), it, it!!::class.java, jsonOverridesMap)
                    ?: throw RuntimeException("Failed to override some parameter.")
            }
        }
    }
}
