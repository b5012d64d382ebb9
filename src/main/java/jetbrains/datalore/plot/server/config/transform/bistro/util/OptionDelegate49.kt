/*
 * Reads and writes a nullable Double property through the options.properties entry under key,
 * shared with the other delegates on the same Options.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class OptionDelegate49(private val options: Options, private val key: String) : ReadWriteProperty<Any?, Double?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Double? {
        // A null entry yields null; a value that is not a Double fails the cast.
        return options.properties[key] as Double?
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Double?) {
        options.properties[key] = value
    }
}
