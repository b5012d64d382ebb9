/*
 * Returns a record's weight converted to Double.
 */
package com.fentatro.mitool.cli

import com.fentatro.mitool.container.MicRecord

internal object RecordWeight : (MicRecord) -> Double {
    override fun invoke(r: MicRecord) = r.weight.toDouble()
}
