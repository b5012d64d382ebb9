/*
 * Stores a nullable Boolean property in owner's properties map under the given key.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsMapDelegate14(private val owner: Options, private val key: String) : ReadWriteProperty<Any?, Boolean?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean? {
        // A missing key gives null rather than false, and a non-Boolean value throws on the cast.
        return owner.properties[key] as Boolean?
    }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean?) {
        owner.properties[key] = value
    }
}
