/*
 * Produces a copy of a data class instance with one property replaced, using the class's copy
 * function found once by reflection.
 */
package com.fentatro.qc

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberFunctions

class DataClassPropertyAccessor<T : Any, P>(
    val property: KProperty1<T, P>
) {
    private val type = property.parameters[0].type
    private val copyFunction = (type.classifier!! as KClass<*>).memberFunctions.first { it.name == "copy" }
    private val instanceParam = copyFunction.instanceParameter!!
    /**
     * Data class copy parameters share the property names; first throws if the class has no such
     * parameter.
     */
    private val propertyParam = copyFunction.parameters.first { it.name == property.name }

    @Suppress("UNCHECKED_CAST")
    fun copyWith(instance: T, value: P) = copyFunction.callBy(
        mapOf(
            instanceParam to instance,
            propertyParam to value
        )
    ) as T

    companion object
}
