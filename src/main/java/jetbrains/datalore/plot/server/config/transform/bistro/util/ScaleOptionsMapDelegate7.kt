/*
 * Holds a nullable List in owner's properties map under key, read and written through this
 * delegate.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsMapDelegate7(private val owner: Options, private val key: String) : ReadWriteProperty<Any?, List<*>?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): List<*>? {
        // A non-List entry throws ClassCastException, and an absent key reads as null.
        return owner.properties[key] as List<*>?
    }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: List<*>?) {
        owner.properties[key] = value
    }
}
