/*
 * Ignores the key list and returns a new AtomicLong starting at zero.
 */
package com.fentatro.mitool.cli

import java.util.concurrent.atomic.AtomicLong

internal object NewCounter : (List<String>) -> AtomicLong {
    override fun invoke(k: List<String>) = AtomicLong()
}
