/*
 * Routes a nullable String property to the options.properties entry named by key, so each access
 * reads or replaces that single map value.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class OptionDelegate45(private val options: Options, private val key: String) : ReadWriteProperty<Any?, String?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
        return options.properties[key] as String?
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        // The value, null included, is written straight into the map.
        options.properties[key] = value
    }
}
