/*
 * Backs a nullable Double property with the owner's properties entry for key. The read cast is
 * checked, so an entry holding the Int 2 throws instead of yielding 2.0.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialDelegate17(
    private val owner: Options,
    private val key: String
) : ReadWriteProperty<Any?, Double?> {

    override fun getValue(thisRef: Any?, property: KProperty<*>) =
        (owner.properties[key] as Double?)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Double?) {
        owner.properties[key] = value
    }
}
