/*
 * Passes reads and writes of an untyped property straight to the owner's properties entry under
 * key. Without a cast, a read cannot fail on the stored object's type.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialDelegate16(
    private val owner: Options,
    private val key: String
) : ReadWriteProperty<Any?, Any?> {

    override fun getValue(thisRef: Any?, property: KProperty<*>) =
        owner.properties[key]

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        owner.properties[key] = value
    }
}
