/*
 * Reads FASTQ records, runs each through a function built by parsing the pipeline expression, and
 * writes every non-null result to a FASTQ file, or to FASTA when the destination ends in .fasta or
 * .fa. Reading and evaluating happen on the calling thread. A second thread drains a bounded
 * buffer into the writer. The finally block puts null after the last record so that the writer's
 * loop can end.
 */
package com.fentatro.mitool.cli

import cc.redberry.pipe.CUtils
import cc.redberry.pipe.blocks.Buffer
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.long
import com.github.ajalt.clikt.parameters.types.path
import com.fentatro.app.InputFileType
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.qc.FastaWriter
import com.fentatro.qc.FastqReader
import com.fentatro.qc.FastqWriter
import com.fentatro.qc.GlobalContext
import com.fentatro.qc.LocalContext
import com.fentatro.qc.ExprRecord
import com.fentatro.qc.ExpressionParser
import com.fentatro.qc.RawRecord2
import com.fentatro.qc.SequenceNumberProviderExprLexer
import com.fentatro.util.SmartProgressReporter
import org.antlr.v4.runtime.CharStreams
import org.antlr.v4.runtime.CommonTokenStream
import org.apache.commons.math3.random.RandomDataGenerator
import org.apache.commons.math3.random.Well44497b
import java.nio.file.Path

class ProcessFastq : CliktCommand("process-fastq") {
    val expression: String by option(
                "-e", "--expression",
                help = "Pipeline expression."
            )
            .required()

    val limit: Long? by option(
                "-n", "--limit",
                help = "Limit number of reads"
            )
            .long()

    val source: Path by argument(
                help = "Input *.fastq[.gz] file"
            )
            .path(mustExist = true)
            .withType(InputFileType.FASTQ)

    val destination: Path by argument(
                help = "Output *.fastq[.gz] file"
            )
            .path()
            .withType(InputFileType.FASTQ)

    override fun run() {
        // The expression is lexed and parsed with ANTLR, and the provider from the parse result
        // later yields the per-record function.
        val cpl = SequenceNumberProviderExprLexer(CharStreams.fromString(expression))
        val tok = CommonTokenStream(cpl)
        val par = ExpressionParser(tok)
        val m = par.parse().provider

        // When a limit is given, the reader is wrapped by the preset limit helper, and the cast
        // requires that wrapper to be a FastqReader.
        Util.seqReader(listOf(source))
                .use { fm ->
                    val reader =
                            limit?.let { lim -> AbstractPresetBundleRaw.Companion.limit(fm, lim) as FastqReader }
                                    ?: fm
                    SmartProgressReporter.startProgressReport("Processing", reader)
                    // Reads up to 1024 records ahead of evaluation.
                    val merger = CUtils.buffered(reader, 1024)

                    // Bounded hand-off of 1024 records between evaluation and the writer thread,
                    // so producing outpaces writing only by that much.
                    val buffer = Buffer<RawRecord2>(1024)
                    val port = buffer.createInputPort()

                    Thread {
                        val destinationName = destination.toString()
                        // The check is a plain suffix match, so a name such as out.fastq.gz or
                        // out.fa.gz goes to the FASTQ branch.
                        if (destinationName.endsWith(".fasta") || destinationName.endsWith(".fa")) {
                            FastaWriter<RawRecord2>(destination.toFile()).use { e ->
                                for (r in CUtils.it(buffer))
                                    // FASTA output keeps only the header and the sequence.
                                    e.write(r.header, r.read.sequence)
                            }
                        } else {
                            FastqWriter(destination.toFile()).use { e ->
                                for (r in CUtils.it(buffer))
                                    e.write(r)
                            }
                        }
                    }.start()

                    try {
                    // The function is built once and reused for every record.
                    val function = m.provide(GlobalContext(null))
                    for (r in CUtils.it(merger)) {
                        val record = r!! as RawRecord2
                        val ds1 = ExprRecord(record)
                        // Seeding from the read id gives a read the same random stream on every
                        // run, so any sampling the expression does is reproducible per read.
                        val rndS = Well44497b(record.id)
                        val res = function(
                            ds1,
                            LocalContext(record.id, record.id, RandomDataGenerator(rndS))
                        )
                        // A null result drops the read.
                        if (res != null) {
                            port.put(res.record)
                        }
                    }

                    } finally {
                    // Sent in finally so that the writer still finishes if evaluation throws.
                    port.put(null)
                    }
                }
    }
}
