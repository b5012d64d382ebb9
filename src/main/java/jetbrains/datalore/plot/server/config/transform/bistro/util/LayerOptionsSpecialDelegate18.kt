/*
 * Exposes one nullable PointShape property stored under key in the owner's properties. A read
 * casts the stored object, so an entry of another type, such as a String, throws
 * ClassCastException.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import jetbrains.datalore.plot.base.render.point.PointShape

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialDelegate18(
    private val owner: Options,
    private val key: String
) : ReadWriteProperty<Any?, PointShape?> {

    override fun getValue(thisRef: Any?, property: KProperty<*>) =
        owner.properties[key] as PointShape?

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: PointShape?) {
        owner.properties[key] = value
    }
}
