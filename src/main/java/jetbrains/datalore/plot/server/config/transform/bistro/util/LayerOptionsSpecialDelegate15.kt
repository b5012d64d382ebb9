/*
 * Stores and returns any object under key in the owner's properties. There is no cast on either
 * path, so reads hand back whatever was written.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialDelegate15(
    private val owner: Options,
    private val key: String
) : ReadWriteProperty<Any?, Any?> {

    override fun getValue(thisRef: Any?, property: KProperty<*>) =
        owner.properties[key]

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        owner.properties[key] = value
    }
}
