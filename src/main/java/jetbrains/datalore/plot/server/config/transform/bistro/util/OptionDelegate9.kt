/*
 * Backs a nullable Boolean property with the options.properties entry under key, so each access
 * reads or replaces that map value.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class OptionDelegate9(private val options: Options, private val key: String) : ReadWriteProperty<Any?, Boolean?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean? {
        // A null entry yields null; a value that is not a Boolean fails the cast.
        return options.properties[key] as Boolean?
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean?) {
        options.properties[key] = value
    }
}
