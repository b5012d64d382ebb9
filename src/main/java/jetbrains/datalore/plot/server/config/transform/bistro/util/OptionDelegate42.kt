/*
 * Maps a nullable Double property onto options.properties[key], so several delegates on one
 * Options object share that map.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class OptionDelegate42(private val options: Options, private val key: String) : ReadWriteProperty<Any?, Double?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Double? {
        // A null entry reads as null; a value that is not a Double fails the cast.
        return options.properties[key] as Double?
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Double?) {
        options.properties[key] = value
    }
}
