/*
 * Backs a nullable Aes<*> property with the entry under key in owner's properties map, so reads
 * and writes go straight to that map.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import jetbrains.datalore.plot.base.Aes

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ScaleOptionsMapDelegate2(private val owner: Options, private val key: String) : ReadWriteProperty<Any?, Aes<*>?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Aes<*>? {
        // The star projection leaves the type argument unchecked, so any Aes passes the cast,
        // while a non-Aes value throws ClassCastException.
        return owner.properties[key] as Aes<*>?
    }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Aes<*>?) {
        owner.properties[key] = value
    }
}
