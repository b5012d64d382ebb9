package com.fentatro.search

import cc.redberry.pipe.OutputPort

/** Reader of the repertoire containers (.rvar): the same thing as [MicFileAccessor]. */
typealias AbstractMicFileChannelAccessor = MicFileAccessor

/** Records of type from the blocks that begin at position from; see [MicFileAccessor.openPort]. */
fun <T : Any> AbstractMicFileChannelAccessor.openRecordPort(type: Class<T>, from: Long, concurrency: Int): OutputPort<T> =
    openPort(type, from, concurrency)

/** Where the header read by the last [MicFileAccessor.openInput] ended: the start of the records. */
fun AbstractMicFileChannelAccessor.currentPosition(): Long = dataStartPosition()
