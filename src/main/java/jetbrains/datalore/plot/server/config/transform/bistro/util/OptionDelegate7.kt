/*
 * Maps a nullable String property to options.properties[key], so the value is held in the map and
 * not in a field.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class OptionDelegate7(private val options: Options, private val key: String) : ReadWriteProperty<Any?, String?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
        return options.properties[key] as String?
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        // The value, null included, overwrites the entry under key.
        options.properties[key] = value
    }
}
