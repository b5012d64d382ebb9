package com.fentatro.search

/**
 * Function object that accepts a Double and does nothing with it.
 */
object WeightSink : (Double) -> Unit {
    override fun invoke(p1: Double) {
    }

}
