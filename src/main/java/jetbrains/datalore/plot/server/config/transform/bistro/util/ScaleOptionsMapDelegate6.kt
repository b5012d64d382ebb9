/*
 * Backs a nullable List property with owner's properties entry at key, so the property and the map
 * stay the same.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsMapDelegate6(private val owner: Options, private val key: String) : ReadWriteProperty<Any?, List<*>?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): List<*>? {
        // The cast checks only that the value is a List; element types are not verified and may be
        // anything.
        return owner.properties[key] as List<*>?
    }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: List<*>?) {
        owner.properties[key] = value
    }
}
