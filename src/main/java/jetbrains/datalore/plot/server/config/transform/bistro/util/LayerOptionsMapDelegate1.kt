package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Binds a property to owner.properties[key]. thisRef and the property's name are ignored, and a
 * wrongly typed entry fails only where the caller uses it.
 */
class LayerOptionsMapDelegate<TValue>(
    private val owner: Options,
    private val key: String
) : ReadWriteProperty<Any?, TValue?> {

    // The value type is erased, so the stored object is returned unchecked.
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>) =
        owner.properties[key] as TValue?

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: TValue?) {
        owner.properties[key] = value
    }
}
