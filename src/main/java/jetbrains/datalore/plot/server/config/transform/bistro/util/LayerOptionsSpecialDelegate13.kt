/*
 * Maps a nullable Double property onto the owner's properties slot named by key. Writes store the
 * value as given; reads throw ClassCastException on any non-Double entry.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialDelegate13(
    private val owner: Options,
    private val key: String
) : ReadWriteProperty<Any?, Double?> {

    override fun getValue(thisRef: Any?, property: KProperty<*>) =
        owner.properties[key] as Double?

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Double?) {
        owner.properties[key] = value
    }
}
