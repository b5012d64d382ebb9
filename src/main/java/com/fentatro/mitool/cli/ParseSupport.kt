package com.fentatro.mitool.cli

import cc.redberry.pipe.OutputPort
import com.fentatro.mitool.container.MicRecord
import com.fentatro.mitool.tag.TagTuple
import com.fentatro.search.ReadSequences
import com.fentatro.search.ReportingOutputPort

/** The record of this read with the tags parsed from it (weight 1). */
fun ReadSequences.record(tags: TagTuple): MicRecord = MicRecord(tags)

/** This port, with its progress printed under [label] while it is read. */
fun <T : Any> ReportingOutputPort<T>.reportProgress(label: String): OutputPort<T> = withProgressReport(label)
