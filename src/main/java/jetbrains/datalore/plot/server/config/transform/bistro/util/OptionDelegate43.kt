/*
 * Exposes options.properties[key] as an untyped nullable property, reading and writing the map
 * entry with no cast or conversion.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class OptionDelegate43(private val options: Options, private val key: String) : ReadWriteProperty<Any?, Any?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        // The entry comes back as stored, whatever its type.
        return options.properties[key]
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        options.properties[key] = value
    }
}
