/*
 * Per-record context whose rnd is the source ExprArithmetic.random draws from.
 */
package com.fentatro.search

import org.apache.commons.math3.random.RandomDataGenerator

data class LocalContext(
  val recordId: Long,
  val index: Long,
  internal val rnd: RandomDataGenerator
)
