/*
 * Strips the id from an id-and-records pair and passes on only the record list.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.Processor
import com.fentatro.mitool.container.MicRecord

object GroupValueProcessor : Processor<Pair<Long, List<MicRecord>>, List<MicRecord>> {
    override fun process(input: Pair<Long, List<MicRecord>>): List<MicRecord> = input.second
}
