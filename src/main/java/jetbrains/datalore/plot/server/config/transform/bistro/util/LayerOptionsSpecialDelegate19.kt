/*
 * Exposes one nullable LineType property stored under key in the owner's properties. Reads cast
 * the stored object, so an entry of another type, for example a String, throws ClassCastException.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import jetbrains.datalore.plot.base.render.linetype.LineType

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialDelegate19(
    private val owner: Options,
    private val key: String
) : ReadWriteProperty<Any?, LineType?> {

    override fun getValue(thisRef: Any?, property: KProperty<*>) =
        owner.properties[key] as LineType?

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: LineType?) {
        owner.properties[key] = value
    }
}
