/*
 * Backs a nullable Map property with the options.properties entry under key, so every read and
 * write goes straight to that map.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

internal class LayerOptionsSpecialInlinedMap3(
    private val options: jetbrains.datalore.plot.server.config.transform.bistro.util.Options,
    private val key: String
) : kotlin.properties.ReadWriteProperty<Any?, Map<*, *>?> {
    override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>): Map<*, *>? {
        // A null lookup passes the cast; a non-Map value makes it throw, while the map's own key
        // and value types stay unchecked.
        @Suppress("UNCHECKED_CAST")
        return options.properties[key] as Map<*, *>?
    }

    override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: Map<*, *>?) {
        options.properties[key] = value
    }
}
