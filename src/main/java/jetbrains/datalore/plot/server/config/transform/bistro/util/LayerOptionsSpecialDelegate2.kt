/*
 * Backs a nullable Map property with the owner's properties entry under key. The cast checks only
 * that the entry is a Map, so callers must still check the types of its keys and values.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialDelegate2(
    private val owner: Options,
    private val key: String
) : ReadWriteProperty<Any?, Map<*, *>?> {

    override fun getValue(thisRef: Any?, property: KProperty<*>) =
        owner.properties[key] as Map<*, *>?

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Map<*, *>?) {
        owner.properties[key] = value
    }
}
