package com.fentatro.search

/** [block] run on this collection when it has elements; null when it is empty. */
inline fun <C : Collection<*>, R> C.ifNotEmpty(block: C.() -> R): R? = if (isEmpty()) null else block()
