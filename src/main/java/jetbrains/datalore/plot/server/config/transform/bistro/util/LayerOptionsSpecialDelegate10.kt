/*
 * Backs a nullable String property with the owner's properties entry under key, and writes go
 * straight through. A read throws ClassCastException if that entry holds a non-String.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialDelegate10(
    private val owner: Options,
    private val key: String
) : ReadWriteProperty<Any?, String?> {

    override fun getValue(thisRef: Any?, property: KProperty<*>) =
        owner.properties[key] as String?

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        owner.properties[key] = value
    }
}
