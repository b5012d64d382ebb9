/*
 * Delegates a nullable String property to owner.properties under key, so every delegate on the
 * same owner shares that one map.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsMapDelegate10(private val owner: Options, private val key: String) : ReadWriteProperty<Any?, String?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
        // Reading returns null when nothing is stored, while any other type under key fails the
        // cast.
        return owner.properties[key] as String?
    }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        owner.properties[key] = value
    }
}
