/*
 * Wraps a ReadSegment, caching its sequence and that sequence's length as Long.
 */
package com.fentatro.search

data class ExprRecord(val record: ReadSegment) {
  internal val sequence = record.sequence
  internal val size = sequence.size().toLong()

  override fun toString(): String = "MiExprRecord(record=$record)"
}
