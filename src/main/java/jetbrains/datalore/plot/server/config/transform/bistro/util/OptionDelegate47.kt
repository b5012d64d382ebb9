/*
 * Binds an Any? property to the options.properties entry under key, so each access reads or
 * overwrites that map value without a cast.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class OptionDelegate47(private val options: Options, private val key: String) : ReadWriteProperty<Any?, Any?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        // A null entry reads as null.
        return options.properties[key]
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        options.properties[key] = value
    }
}
