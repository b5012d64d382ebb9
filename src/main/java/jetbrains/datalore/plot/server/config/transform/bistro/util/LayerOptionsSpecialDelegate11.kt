/*
 * Maps a nullable String property onto the owner's properties slot named by key. Reads cast the
 * stored object, so a number stored there, such as 3, fails the cast.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LayerOptionsSpecialDelegate11(
    private val owner: Options,
    private val key: String
) : ReadWriteProperty<Any?, String?> {

    override fun getValue(thisRef: Any?, property: KProperty<*>) =
        owner.properties[key] as String?

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        owner.properties[key] = value
    }
}
