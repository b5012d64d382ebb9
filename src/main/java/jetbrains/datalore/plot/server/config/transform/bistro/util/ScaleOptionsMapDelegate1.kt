/*
 * Maps a nullable String property onto the entry named key in owner's properties map, so reading
 * or writing the property reads or writes that entry.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsMapDelegate1(private val owner: Options, private val key: String) : ReadWriteProperty<Any?, String?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
        // An absent key reads as null; a non-String entry makes the cast throw ClassCastException.
        return owner.properties[key] as String?
    }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        owner.properties[key] = value
    }
}
