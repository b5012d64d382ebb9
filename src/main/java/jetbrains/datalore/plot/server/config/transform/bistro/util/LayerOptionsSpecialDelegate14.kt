/*
 * Ties a nullable Double property to the owner's properties entry for key. The getter casts, so a
 * stored Float or Long raises ClassCastException rather than converting.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialDelegate14(
    private val owner: Options,
    private val key: String
) : ReadWriteProperty<Any?, Double?> {

    override fun getValue(thisRef: Any?, property: KProperty<*>) =
        owner.properties[key] as Double?

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Double?) {
        owner.properties[key] = value
    }
}
