/*
 * Keeps a nullable String property in options.properties under key, so the value lives in the map
 * rather than in a field.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class OptionDelegate44(private val options: Options, private val key: String) : ReadWriteProperty<Any?, String?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
        // Casting null to String? yields null; a value of another type fails the cast.
        return options.properties[key] as String?
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        options.properties[key] = value
    }
}
