/*
 * Keeps a nullable String property in owner's properties map under key, with no state of its own.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsMapDelegate16(private val owner: Options, private val key: String) : ReadWriteProperty<Any?, String?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
        // Yields null when the key is absent and ClassCastException when the entry holds something
        // other than a String.
        return owner.properties[key] as String?
    }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        owner.properties[key] = value
    }
}
