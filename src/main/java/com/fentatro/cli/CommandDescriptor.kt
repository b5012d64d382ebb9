package com.fentatro.cli

import kotlin.reflect.KClass

/** A command as recorded in a file's history: its name and the classes of its params and report. */
interface CommandDescriptor<P : Any, R : Any> {
    val paramClass: KClass<P>
    val reportClass: KClass<R>
    val command: String
}
