/*
 * Ties a nullable Boolean property to the entry under key in owner's properties map.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsMapDelegate15(private val owner: Options, private val key: String) : ReadWriteProperty<Any?, Boolean?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean? {
        return owner.properties[key] as Boolean?
    }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean?) {
        // The value, null included, goes straight into the map, so later reads of the same key by
        // any delegate see it.
        owner.properties[key] = value
    }
}
