/*
 * Rebuilds a data class instance with one property changed by reflectively calling its copy
 * function with only the instance and that property's parameter, so every other parameter keeps
 * its default, which for a data class copy is the current value.
 */
package com.fentatro.search

import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberFunctions

class PropertyCopier<T : Any, P>(val property: KProperty1<T, P>) {
    /**
     * The getter's first parameter is the receiver, so this is the declaring class's type.
     */
    private val propertyType = property.parameters.get(0).type
    private val copyFunction = (propertyType.classifier!! as KClass<*>).memberFunctions
        .first { it.name == "copy" }
    private val instanceParameter: KParameter = copyFunction.instanceParameter!!
    private val propertyParameter = copyFunction.parameters.first { it.name == property.name }

    @Suppress("UNCHECKED_CAST")
    fun copyWith(instance: T, property: P): T = copyFunction.callBy(mapOf(
        instanceParameter to instance,
        propertyParameter to property
    )) as T

    companion object
}
