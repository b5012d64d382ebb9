/*
 * Passes an untyped property straight through to owner's properties under key, without checking
 * the value's type.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsMapDelegate5(private val owner: Options, private val key: String) : ReadWriteProperty<Any?, Any?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        // No cast is applied, so any stored value, or null for a missing key, comes back as is.
        return owner.properties[key]
    }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        owner.properties[key] = value
    }
}
