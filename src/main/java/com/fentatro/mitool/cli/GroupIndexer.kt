/*
 * Gives each id-and-records pair its id as the pipeline ordering index.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.util.Indexer
import com.fentatro.mitool.container.MicRecord

object GroupIndexer : Indexer<Pair<Long, List<MicRecord>>> {
    override fun getIndex(value: Pair<Long, List<MicRecord>>): Long = value.first
}
