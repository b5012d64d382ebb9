/*
 * Carries a record count shared across the search, which may be null.
 */
package com.fentatro.search

data class GlobalCtx(
    val numberOfRecords: Long?,
)
