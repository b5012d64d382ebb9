package com.fentatro.search

/** Writer of the repertoire containers (.rvar): the same thing as [MicFileWriter]. */
typealias RecordFileWriter = MicFileWriter

/** Output of a part of a container file: the same thing as [MicDataOutput]. */
typealias RecordOutput = MicDataOutput

/** How many record blocks a sink serializes at once: the same thing as [ConcurrencyLimit]. */
typealias RecordSinkSettings = ConcurrencyLimit

/** Output of the file start (magic and header); see [MicFileWriter.openHeader]. */
fun RecordFileWriter.headerOutput(): RecordOutput = openHeader()

/** Writer of a run of record blocks, appended as they fill; see [MicFileWriter.openRecordWriter]. */
fun <T : Any> RecordFileWriter.openSink(settings: RecordSinkSettings): BufferedRecordSink<T>.RecordSinkSession =
    openRecordWriter(settings)

/** Number of bytes written so far: the position of the next output. */
fun RecordFileWriter.currentPosition(): Long = position()
