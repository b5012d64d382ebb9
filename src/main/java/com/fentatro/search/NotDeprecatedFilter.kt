/*
 * Predicate object accepting a CmdArgSpec only when its deprecation is null.
 */
package com.fentatro.search

object NotDeprecatedFilter : Function1<CmdArgSpec, Boolean> by {
    it.deprecation == null
}
