/*
 * Delegates a nullable TooltipsOptions property to options.properties under the fixed key, so
 * reading or writing the property reads or writes that shared map entry.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class OptionDelegate4(private val options: Options, private val key: String) : ReadWriteProperty<Any?, TooltipsOptions?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): TooltipsOptions? {
        // A null entry yields null; an entry of another type fails the cast.
        return options.properties[key] as TooltipsOptions?
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: TooltipsOptions?) {
        options.properties[key] = value
    }
}
