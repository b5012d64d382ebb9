/*
 * Backs a nullable Double property with the options.properties entry under key, so every read and
 * write goes straight to that map.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

internal class LayerOptionsSpecialInlinedMap34(
    private val options: jetbrains.datalore.plot.server.config.transform.bistro.util.Options,
    private val key: String
) : kotlin.properties.ReadWriteProperty<Any?, Double?> {
    override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>): Double? {
        // A null lookup passes the cast unchanged; a stored value that is not a Double makes it
        // throw ClassCastException.
        @Suppress("UNCHECKED_CAST")
        return options.properties[key] as Double?
    }

    override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: Double?) {
        options.properties[key] = value
    }
}
