/*
 * Pairs each tag record of the final file with the source record of the same index. Records whose
 * index the tag file skips are passed over, and any other mismatch is an error.
 */
package com.fentatro.search

import cc.redberry.pipe.OutputPort
import com.fentatro.mitool.refinement.ITags

class TagJoinPort<T : Any>(
    private val tagPort: OutputPort<ITags>,
    private val recordPort: ProgressOutputPort<T>,
    private val indexFunction : (T) -> Long,
    private val mergeFunction : (T, Array<TagValue>) -> T
) : OutputPort<T> {

    private var lastIndex : Long = Long.MIN_VALUE

    override fun take(): T? {
        val tags = tagPort.take() ?: return null
        // Tag positions must strictly increase.
        if (lastIndex >= tags.position) {
            throw RuntimeException("Inconsistent i-tag sorting.")
        }
        lastIndex = tags.position
        // Skips records with a lower index, which have no tag entry; an index above the tag's
        // position means a tag has no record.
        while (true) {
            val record = recordPort.take() ?: throw RuntimeException("Inconsistent indexing")
            val index = indexFunction(record)
            return if (index == tags.position) {
                mergeFunction(record, tags.tags)
            } else if (index > tags.position) {
                throw RuntimeException("Inconsistent indexing")
            } else continue
        }
    }

    override fun close() {
        // Closes both ports, the record port last.
        recordPort.use {
            tagPort.close()
        }
    }
}
