/*
 * Ties a nullable List property to owner.properties[key], so the property reads and writes that
 * map entry.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsMapDelegate8(private val owner: Options, private val key: String) : ReadWriteProperty<Any?, List<*>?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): List<*>? {
        return owner.properties[key] as List<*>?
    }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: List<*>?) {
        // Assigning null writes null under key rather than leaving the old list in place.
        owner.properties[key] = value
    }
}
