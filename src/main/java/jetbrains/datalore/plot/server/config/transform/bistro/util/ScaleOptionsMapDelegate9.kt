/*
 * Keeps a nullable List property in owner's properties map at key, with the map as its only
 * storage.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsMapDelegate9(private val owner: Options, private val key: String) : ReadWriteProperty<Any?, List<*>?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): List<*>? {
        // List<*> leaves element types open, so readers get each element as Any? and must check
        // its type themselves.
        return owner.properties[key] as List<*>?
    }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: List<*>?) {
        owner.properties[key] = value
    }
}
