/*
 * Ties an Any? property to options.properties[key], storing and returning values unchanged so any
 * type can share the map.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class OptionDelegate46(private val options: Options, private val key: String) : ReadWriteProperty<Any?, Any?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        return options.properties[key]
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        // The value replaces whatever was stored under key.
        options.properties[key] = value
    }
}
