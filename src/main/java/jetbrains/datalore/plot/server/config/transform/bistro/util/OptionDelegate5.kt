/*
 * Delegates a nullable SamplingOptions property to options.properties under the fixed key, so each
 * read or write reaches that shared map entry.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class OptionDelegate5(private val options: Options, private val key: String) : ReadWriteProperty<Any?, SamplingOptions?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): SamplingOptions? {
        // The entry is cast back to SamplingOptions?, and a value of another type fails the cast.
        return options.properties[key] as SamplingOptions?
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: SamplingOptions?) {
        options.properties[key] = value
    }
}
