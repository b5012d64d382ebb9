/*
 * Stores a nullable String property in options.properties under key, so reading or writing the
 * property works on that shared map.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class OptionDelegate6(private val options: Options, private val key: String) : ReadWriteProperty<Any?, String?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
        // A null entry yields null; a value that is not a String fails the cast.
        return options.properties[key] as String?
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        options.properties[key] = value
    }
}
