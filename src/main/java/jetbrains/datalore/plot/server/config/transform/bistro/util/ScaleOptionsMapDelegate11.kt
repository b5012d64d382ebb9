/*
 * Reads and writes a nullable String held in owner's properties under a fixed key, keeping no copy
 * of its own.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsMapDelegate11(private val owner: Options, private val key: String) : ReadWriteProperty<Any?, String?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
        return owner.properties[key] as String?
    }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        // Null is written like any other value, so assigning null replaces an earlier string under
        // key.
        owner.properties[key] = value
    }
}
