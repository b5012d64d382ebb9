/*
 * Backs a nullable Double property with options.properties[key], so the value is kept in the
 * shared map rather than in a field.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class OptionDelegate48(private val options: Options, private val key: String) : ReadWriteProperty<Any?, Double?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Double? {
        // A value of another numeric type, such as Int, fails this cast.
        return options.properties[key] as Double?
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Double?) {
        options.properties[key] = value
    }
}
