package com.fentatro.mitool.cli

/**
 * Runs [block] on this list, then closes every element, also when [block] throws; the first
 * failure is rethrown with the later ones added as suppressed.
 */
internal inline fun <T : AutoCloseable, R> List<T>.use(block: (List<T>) -> R): R {
    val result = try {
        block(this)
    } catch (e: Throwable) {
        closeAll(e)
        throw e
    }
    closeAll(null)?.let { throw it }
    return result
}

/** Closes every element; failures are added to [failure] or, without it, the first is returned. */
@PublishedApi
internal fun List<AutoCloseable>.closeAll(failure: Throwable?): Throwable? {
    var first = failure
    for (item in this) {
        try {
            item.close()
        } catch (e: Throwable) {
            if (first == null) first = e else first.addSuppressed(e)
        }
    }
    return if (failure == null) first else null
}
