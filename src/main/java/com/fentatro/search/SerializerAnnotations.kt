package com.fentatro.search

import com.fentatro.primitivio.ObjectMapperProvider
import kotlin.reflect.KClass

/**
 * How [MicDataOutput.writeObject] writes the annotated class (and its subclasses): with
 * [serializer], or, when none is given, as JSON through the mapper of [objectMapperProvider] or
 * [mapperProvider] (JsonSupport's mapper when neither is given). [asJson] and [polymorphic] mark
 * the JSON form; a polymorphic base is written with its Jackson type information, so a subclass
 * reads back through the base.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class DataClass(
    val serializer: KClass<out TagValueSerializer> = TagValueSerializer::class,
    val asJson: Boolean = false,
    val objectMapperProvider: KClass<out ObjectMapperProvider> = ObjectMapperProvider::class,
    val mapperProvider: KClass<out ObjectMapperProvider> = ObjectMapperProvider::class,
    val polymorphic: Boolean = false
)

/** The class is written by [serializer]; same as DataClass(serializer = ...). */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class SerializedBy(val serializer: KClass<out TagValueSerializer>)

/** The class is written by [serializer] (or [as], its other name). */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class SerializedWith(
    val serializer: KClass<out TagValueSerializer> = TagValueSerializer::class,
    val `as`: KClass<out TagValueSerializer> = TagValueSerializer::class
)

/** The class is written by [serializer]. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Serialized(val serializer: KClass<out TagValueSerializer>)

/**
 * The class is written by [with]. Stands for the kotlinx.serialization annotation of that name,
 * which the callers use in this form (no kotlinx serializers are involved).
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Serializable(val with: KClass<out TagValueSerializer>)

/**
 * On a base type: the subclasses that may stand where the base is read, each written as its [id]
 * (one byte) followed by the body from the subclass's own serializer.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class TagValueSubtypes(vararg val value: TagValueSubtype)

@Retention(AnnotationRetention.RUNTIME)
annotation class TagValueSubtype(val id: Int, val type: KClass<*>)
