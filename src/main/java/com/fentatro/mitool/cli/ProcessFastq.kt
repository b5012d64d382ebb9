/*
 * Runs a user-supplied pipeline expression over every read of a FASTQ input and writes the records
 * it returns to a FASTQ or FASTA file. The expression is parsed once with ANTLR into a provider,
 * which is turned into a per-record function before reading starts. Reads flow from the reader,
 * through an optional limit and a read-ahead buffer, into the main loop, which evaluates the
 * function on each record. Non-null results go into a bounded Buffer drained by a separate writer
 * thread. The loop must send null to end the stream and then join that thread before any writer
 * error is rethrown.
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
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.search.AlignedHit
import com.fentatro.search.ExprRecord
import com.fentatro.search.FastaWriter
import com.fentatro.search.FastqWriter
import com.fentatro.search.GlobalCtx
import com.fentatro.search.LocalContext
import com.fentatro.search.ReportingOutputPort
import com.fentatro.search.SequenceNumberProviderLexer
import com.fentatro.search.SequenceNumberProviderParser
import com.fentatro.util.SmartProgressReporter
import org.antlr.v4.runtime.CharStreams
import org.antlr.v4.runtime.CommonTokenStream
import org.apache.commons.math3.random.RandomDataGenerator
import org.apache.commons.math3.random.Well44497b

class ProcessFastq : CliktCommand(name = "process-fastq") {
    val expression by option("-e", "--expression",
            help = "Pipeline expression.")
            .required()
    val limit by option("-n", "--limit",
            help = "Limit number of reads")
            .long()
    val source by argument(
            help = "Input *.fastq[.gz] file")
            .path(mustExist = true)
            .withType(InputFileType.FASTQ)
    val destination by argument(
            help = "Output *.fastq[.gz] file")
            .path()
            .withType(InputFileType.FASTQ)

    override fun run() {
        val lexer = SequenceNumberProviderLexer(CharStreams.fromString(expression))
        val tokens = CommonTokenStream(lexer)
        val parser = SequenceNumberProviderParser(tokens)
        val parsed = parser.parse()
        val y = parsed.provider

        Util.seqReader(listOf(source)).use { r ->
            var ir = r as ReportingOutputPort
            val limit = limit
            // Copying the delegated option into a local val lets Kotlin smart-cast it to non-null
            // here.
            if (limit != null)
                ir = AbstractPresetBundleRaw.limit(ir, limit)

            SmartProgressReporter.startProgressReport("Processing", ir)
            // Wraps the reader in a 1024-record buffer so reading can proceed apart from
            // expression evaluation.
            val byte = CUtils.buffered(ir, 1024)

            val buffer = Buffer<AlignedHit>(1024)
            val port = buffer.createInputPort()
            // Writes processed records in the background, as FASTA or FASTQ depending on the destination extension
            var writerError: Throwable? = null
            val t = Thread {
                try {
                    when {
                        // Only names ending exactly in ".fasta" or ".fa" get FASTA output, which
                        // keeps just header and sequence and drops quality; "out.fa.gz" or
                        // "out.fastq" both fall through to FASTQ.
                        destination.toString().endsWith(".fasta") || destination.toString().endsWith(".fa") ->
                            FastaWriter<NucleotideSequence>(destination.toFile()).use { fw ->
                                for (x in CUtils.it(buffer)) {
                                    fw.write(x.header, x.read.sequence)
                                }
                            }
                        else ->
                            FastqWriter(destination.toFile()).use { fw ->
                                for (x in CUtils.it(buffer)) {
                                    fw.write(x)
                                }
                            }
                    }
                } catch (e: Throwable) {
                    writerError = e
                    // Keep consuming so the main loop is not blocked on a full buffer.
                    while (buffer.take() != null) {
                    }
                }
            }
            // Daemon so that an error in the main loop does not leave the JVM waiting for it.
            t.isDaemon = true
            t.start()

            val gctx = GlobalCtx(null)
            // The provider is bound to the global context once, and the resulting function is
            // reused for every record.
            val yp = y.provide(gctx)

            for (x in CUtils.it(byte)) {
                // Both this cast and the one on the result assume the reader and the expression
                // yield AlignedHit records.
                val exprRecord = ExprRecord(x!! as AlignedHit)
                // Seeding the generator from the read's own seed makes any randomness in the
                // expression repeatable per read, whatever the processing order.
                val rnd = Well44497b(x.seed)
                val result = yp.invoke(exprRecord, LocalContext(x.seed, x.seed, RandomDataGenerator(rnd)))
                // A null result drops the read from the output.
                if (result != null)
                    port.put(result.record as AlignedHit)
            }
            // The null marks end of input, which ends the writer's iteration so it can close the
            // file.
            port.put(null)
            // Waits until the output is complete.
            t.join()
            // Reading writerError after join is safe because join makes the writer thread's
            // assignment visible here.
            writerError?.let { throw it }
        }
    }
}
