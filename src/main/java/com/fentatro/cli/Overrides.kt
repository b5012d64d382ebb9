package com.fentatro.cli

import com.fentatro.search.OverrideBuilder
import com.fentatro.search.POverride
import com.fentatro.search.ParamsOverride
import com.fentatro.search.ParamsOverrideBuilder

/** Runs [block] on a fresh builder, passing each override it declares to [sink], in order. */
fun <T> withOverrides(block: ParamsOverrideBuilder<T>.() -> Unit, sink: (ParamsOverride<T>) -> Unit) {
    val builder = object : OverrideBuilder<T>() {
        override fun addOverride(override: POverride<T>) = sink(override)
    }
    builder.block()
}
