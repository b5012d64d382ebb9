/*
 * Exposes the HashStrategy property lookup as a plain Kotlin function.
 */
package com.fentatro.search

class PropertyFunction2(
    private val accessor: HashStrategy
) : (Any) -> Any? {
    override fun invoke(value: Any): Any? = accessor.property(value)
}
