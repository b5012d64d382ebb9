/*
 * Exposes one nullable GeomKind property backed by the owner's properties entry under key. A read
 * casts the stored object, so a value of another type throws ClassCastException.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import jetbrains.datalore.plot.base.GeomKind

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialDelegate1(
    private val owner: Options,
    private val key: String
) : ReadWriteProperty<Any?, GeomKind?> {

    override fun getValue(thisRef: Any?, property: KProperty<*>) =
        owner.properties[key] as GeomKind?

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: GeomKind?) {
        owner.properties[key] = value
    }
}
