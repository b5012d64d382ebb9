/*
 * Derives a factory whose output passes through transformer, mapping OI to O.
 */
@file:JvmName("AccumulatorKt")

package com.fentatro.mitool.refinement.gfilter

fun <I, OI, O> AccumulatorFactory<I, OI>.transform(transformer: (OI) -> O): AccumulatorFactory<I, O> =
    TransformedAccumulator(this, transformer)
