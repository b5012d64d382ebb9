/*
 * Maps a nullable Double property onto the options.properties entry named by key, so every read
 * and write goes through that shared map.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class OptionDelegate41(private val options: Options, private val key: String) : ReadWriteProperty<Any?, Double?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Double? {
        // A stored Int is not converted and fails this cast.
        return options.properties[key] as Double?
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Double?) {
        options.properties[key] = value
    }
}
