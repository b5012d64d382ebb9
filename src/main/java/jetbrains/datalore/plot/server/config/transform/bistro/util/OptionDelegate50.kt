/*
 * Backs a nullable Double property with the options.properties entry under key; thisRef and
 * property are ignored, so the key alone selects it.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class OptionDelegate50(private val options: Options, private val key: String) : ReadWriteProperty<Any?, Double?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Double? {
        // A null entry comes back as null.
        return options.properties[key] as Double?
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Double?) {
        options.properties[key] = value
    }
}
