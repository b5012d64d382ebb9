/*
 * Holds per-record state passed to each provider function call, including a random generator.
 */
package com.fentatro.qc

import org.apache.commons.math3.random.RandomDataGenerator

data class LocalContext(val recordId: Long,
                        val index: Long,
                        val rnd: RandomDataGenerator)
