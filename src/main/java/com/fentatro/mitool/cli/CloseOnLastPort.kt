package com.fentatro.mitool.cli

import cc.redberry.pipe.OutputPort
import com.fentatro.mitool.container.MicRecord
import com.fentatro.search.CloseAction
import java.util.concurrent.atomic.AtomicBoolean

/** Closes the source and runs the temp destination action once, on close or after the last record. */
class CloseOnLastPort(
    private val source: OutputPort<MicRecord>,
    private val tempDest: CloseAction
) : OutputPort<MicRecord> by source {
    private val isClosed = AtomicBoolean(false)

    override fun take(): MicRecord? {
        val record = source.take()
        if (record == null)
            close()
        return record
    }

    override fun close() {
        // Only the first caller closes the source and runs tempDest. This holds after end-of-input
        // and later explicit closes.
        if (isClosed.compareAndSet(false, true)) {
            source.close()
            tempDest()
        }
    }
}
