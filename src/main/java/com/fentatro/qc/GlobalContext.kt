/*
 * Holds run-wide state passed to provide; the record count is nullable.
 */
package com.fentatro.qc

data class GlobalContext(val numberOfRecords: Long?)
