package com.fentatro.mitool.cli

import com.fentatro.search.ReadSequencesConcat
import com.fentatro.search.ReadSequencesFile
import com.fentatro.search.ReadSequencesFileList
import com.fentatro.search.ReadSequencesPair
import com.fentatro.search.ReportingOutputPort
import com.fentatro.search.SequenceWriter
import com.fentatro.search.SequenceWriterFile
import com.fentatro.search.SequenceWriterFiles
import com.fentatro.search.SequenceWriterPair
import com.fentatro.search.ReadSequences
import java.nio.file.Path

object Util {
    /**
     * Each inner list is read back to back as one source. For example, [[a1,a2],[b1,b2]] yields
     * pairs from a1+a2 and b1+b2.
     */
    fun seqReaderConcat(inputGroups: List<List<Path>>): ReportingOutputPort<ReadSequences> =
        // one group is read as is, two groups as a pair, more groups are concatenated
        when (inputGroups.size) {
            1 -> ReadSequencesFileList(inputGroups[0].map { ReadSequencesFile(it.toFile()) })
            2 -> ReadSequencesPair(ReadSequencesFileList(inputGroups[0].map { ReadSequencesFile(it.toFile()) }),
                ReadSequencesFileList(inputGroups[1].map { ReadSequencesFile(it.toFile()) }))
            else -> ReadSequencesConcat(*inputGroups
                .map { ReadSequencesFileList(it.map { f -> ReadSequencesFile(f.toFile()) }) }
                .toTypedArray())
        }

    /**
     * Two paths are read as a pair, not one after the other. Three or more are concatenated.
     */
    fun seqReader(inputGroups: List<Path>): ReportingOutputPort<ReadSequences> =
        // one file is read as is, two files as a pair, more files are concatenated
        when (inputGroups.size) {
            1 -> ReadSequencesFile(inputGroups[0].toFile())
            2 -> ReadSequencesPair(inputGroups[0].toFile(), inputGroups[1].toFile())
            else -> ReadSequencesConcat(*inputGroups
                .map { ReadSequencesFile(it.toFile()) }
                .toTypedArray())
        }

    /**
     * One or two paths get dedicated writers and three or four share SequenceWriterFiles. Any
     * other count, including zero, throws.
     */
    fun seqWriter(outputFiles: List<Path>): SequenceWriter<ReadSequences> =
        when (outputFiles.size) {
            1 -> SequenceWriterFile(outputFiles[0].toFile())
            2 -> SequenceWriterPair(outputFiles[0].toFile(), outputFiles[1].toFile())
            3 -> SequenceWriterFiles(false, *outputFiles.toTypedArray())
            4 -> SequenceWriterFiles(false, *outputFiles.toTypedArray())
            else -> throw IllegalArgumentException("Can't create writer for more than 4 fastq files")
        }
}
