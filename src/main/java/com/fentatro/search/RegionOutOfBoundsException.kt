package com.fentatro.search

import com.fentatro.core.Range

/**
 * A sequence region was asked beyond the sequence: [requested] is the asked range, [available]
 * the part of it that lies inside the sequence (null if none does).
 */
class RegionOutOfBoundsException(val requested: Range, val available: Range?) :
    IndexOutOfBoundsException("Region $requested is out of the sequence bounds" +
            (available?.let { " (available: $it)" } ?: ""))
