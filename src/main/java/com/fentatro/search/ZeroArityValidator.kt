/*
 * Throws IllegalStateException via check unless the spec's arity.first equals zero.
 */
package com.fentatro.search

internal object ZeroArityValidator : (CmdArgSpec) -> Unit by { spec ->
    check(spec.arity.first == 0)
}
