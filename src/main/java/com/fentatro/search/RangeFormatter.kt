/*
 * Wraps RangeTextFormatter.format as a function value, so callers can pass Range formatting
 * wherever a (Range) -> CharSequence is expected.
 */
package com.fentatro.search

import com.fentatro.core.Range

internal object RangeFormatter : (Range) -> CharSequence {
    override fun invoke(range: Range): CharSequence = RangeTextFormatter.format(range)
}
