/*
 * Wraps isSubstitution as a function object from Int to Boolean.
 */
package com.fentatro.search

private object IndexPredicate : (Int) -> Boolean {
    override fun invoke(index: Int) = isSubstitution(index)
}
