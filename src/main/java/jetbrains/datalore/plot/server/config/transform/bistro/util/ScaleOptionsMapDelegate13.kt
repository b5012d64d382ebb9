/*
 * Backs a nullable Double property with the entry under key in owner's properties map.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsMapDelegate13(private val owner: Options, private val key: String) : ReadWriteProperty<Any?, Double?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Double? {
        // Only Double values pass the cast, so an Int stored under key, such as 5 instead of 5.0,
        // throws ClassCastException.
        return owner.properties[key] as Double?
    }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Double?) {
        owner.properties[key] = value
    }
}
