/*
 * Exposes owner.properties[key] as a nullable String property, with that map as its only storage.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsMapDelegate12(private val owner: Options, private val key: String) : ReadWriteProperty<Any?, String?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
        // A missing entry gives null, and an Int or any other non-String stored there throws on
        // the cast.
        return owner.properties[key] as String?
    }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        owner.properties[key] = value
    }
}
