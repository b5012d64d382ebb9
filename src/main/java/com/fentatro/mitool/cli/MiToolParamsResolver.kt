/*
 * Binds the generic parameter resolver to MiToolParamsBundle and Presets.PresetResolver; the
 * second constructor takes the property name and getter from one property reference.
 */
package com.fentatro.mitool.cli

import com.fentatro.mitool.MiToolParamsBundle
import com.fentatro.mitool.Presets
import com.fentatro.search.ParamsResolver
import kotlin.reflect.KProperty1

abstract class MiToolParamsResolver<P : Any>(
    propertyName: String,
    paramsProperty: MiToolParamsBundle.() -> P?
) : ParamsResolver<MiToolParamsBundle, P>(Presets.PresetResolver, propertyName, paramsProperty) {
    constructor(paramsProperty: KProperty1<MiToolParamsBundle, P?>) : this(
        paramsProperty.name,
        paramsProperty)
}
