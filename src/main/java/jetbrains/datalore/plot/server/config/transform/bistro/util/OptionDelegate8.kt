/*
 * Keeps a nullable Aes property in options.properties under key, so the aesthetic is read from and
 * written to the shared map.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import jetbrains.datalore.plot.base.Aes

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class OptionDelegate8(private val options: Options, private val key: String) : ReadWriteProperty<Any?, Aes<*>?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Aes<*>? {
        // Aes<*>? is cast with a star projection, so the aesthetic's value type is not checked; a
        // value that is not an Aes fails the cast.
        return options.properties[key] as Aes<*>?
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Aes<*>?) {
        options.properties[key] = value
    }
}
