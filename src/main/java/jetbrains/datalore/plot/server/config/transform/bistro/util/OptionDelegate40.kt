/*
 * Backs a nullable String property with the options.properties entry under key; thisRef and
 * property are ignored, so the key is fixed at construction.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class OptionDelegate40(private val options: Options, private val key: String) : ReadWriteProperty<Any?, String?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
        // The cast passes null through unchanged.
        return options.properties[key] as String?
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        options.properties[key] = value
    }
}
