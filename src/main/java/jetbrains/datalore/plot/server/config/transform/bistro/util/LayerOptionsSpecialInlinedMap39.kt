/*
 * Backs an untyped property with the options.properties entry under key, so whatever is stored
 * there passes through in both directions.
 */
package jetbrains.datalore.plot.server.config.transform.bistro.util

internal class LayerOptionsSpecialInlinedMap39(
    private val options: jetbrains.datalore.plot.server.config.transform.bistro.util.Options,
    private val key: String
) : kotlin.properties.ReadWriteProperty<Any?, Any?> {
    override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>): Any? {
        // With no cast here, the stored value comes back as is, and callers must check its type
        // themselves.
        @Suppress("UNCHECKED_CAST")
        return options.properties[key]
    }

    override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: Any?) {
        options.properties[key] = value
    }
}
