/*
 * Backs a nullable Double property with the owner's properties entry under key. Both accessors
 * touch only that one entry, and a non-Double entry makes reads throw ClassCastException.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialDelegate22(
    private val owner: Options,
    private val key: String
) : ReadWriteProperty<Any?, Double?> {

    override fun getValue(thisRef: Any?, property: KProperty<*>) =
        (owner.properties[key] as Double?)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Double?) {
        owner.properties[key] = value
    }
}
