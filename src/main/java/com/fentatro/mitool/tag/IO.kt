/*
 * Counts how many consumed alignments carry a given gene feature and prints that count with its
 * share of all alignments. It also nests four serializers, each of which writes and reads one kind
 * of tag value. On write, each serializer casts the value to its own kind, so a value of another
 * kind throws ClassCastException. On read, each serializer rebuilds the matching wrapper from the
 * stream. The counters are AtomicLong, so concurrent consume calls do not lose increments.
 */
package com.fentatro.mitool.tag

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.valrevo.basictypes.VDJCAlignments
import com.fentatro.search.AlignmentConsumer
import com.fentatro.search.Formats
import com.fentatro.search.LongTagValue
import com.fentatro.search.MicDataInput
import com.fentatro.search.MicDataOutput
import com.fentatro.search.NucleotideTagValue
import com.fentatro.search.SequenceQualityTagValue
import com.fentatro.search.StringTagValue
import com.fentatro.search.TagValueSerializer

import io.lorvivel.core.GeneFeature

import java.io.PrintStream
import java.util.concurrent.atomic.AtomicLong

class IO(
    private val geneFeature: GeneFeature,
) : AlignmentConsumer {
    /**
     * Writes the text with writeUTF and reads it back with readUTF, so the stream position stays
     * aligned only when both sides use this pair.
     */
    class StringTagValueSerializer : TagValueSerializer {
        override val terminal: Boolean get() = true
        override fun hasNext(): Boolean = false
        override fun write(output: MicDataOutput, value: Any) {
            value as StringTagValue
            output.writeUTF(value.text)
        }

        override fun read(input: MicDataInput): Any = StringTagValue(input.readUTF())
    }

    /**
     * Stores the wrapped long with writeLong and rebuilds the wrapper from readLong.
     */
    class LongTagValueSerializer : TagValueSerializer {
        override val terminal: Boolean get() = true
        override fun hasNext(): Boolean = false
        override fun write(output: MicDataOutput, value: Any) {
            value as LongTagValue
            output.writeLong(value.value)
        }

        override fun read(input: MicDataInput): Any = LongTagValue(input.readLong())
    }

    class SequenceTagValueSerializer : TagValueSerializer {
        override val terminal: Boolean get() = true
        override fun hasNext(): Boolean = false
        override fun write(output: MicDataOutput, value: Any) {
            value as NucleotideTagValue
            output.writeSequence(value.sequence)
        }

        /**
         * A null read fails through error() with an IllegalStateException rather than building a
         * wrapper with no sequence.
         */
        override fun read(input: MicDataInput): Any =
            NucleotideTagValue(
                input.readObject(NucleotideSequence::class.java)
                    ?: error("Error on read ${NucleotideSequence::class}, expected not null, but was null")
            )
    }

    class SequenceAndQualityTagValueSerializer : TagValueSerializer {
        override val terminal: Boolean get() = true
        override fun hasNext(): Boolean = false
        override fun write(output: MicDataOutput, value: Any) {
            value as SequenceQualityTagValue
            output.writeSequence(value.data)
        }

        /**
         * As with plain sequences, a null read object ends in an IllegalStateException from
         * error().
         */
        override fun read(input: MicDataInput): Any =
            SequenceQualityTagValue(
                input.readObject(NSequenceWithQuality::class.java)
                    ?: error("Error on read ${NSequenceWithQuality::class}, expected not null, but was null")
            )
    }

    /**
     * Counts every alignment passed to consume.
     */
    private val totalAlignments = AtomicLong()
    /**
     * Counts only the alignments for which the configured feature was found.
     */
    private val matchedAlignments = AtomicLong()

    override fun consume(alignments: VDJCAlignments) {
        totalAlignments.incrementAndGet()
        // An alignment counts as matched when getFeature returns a non-null value for geneFeature.
        if (alignments.getFeature(geneFeature) != null)
            matchedAlignments.incrementAndGet()
    }

    override fun report(stream: PrintStream) {
        // Prints one tab-separated row holding the encoded feature, the matched count and the
        // matched percentage. For example, 30 matched out of 120 gives 25.0, which goes through
        // percentFormat before the % sign is added. If nothing has been consumed, 0.0 divided by 0
        // gives NaN.
        stream.println(
            "${GeneFeature.encode(geneFeature)}\t" +
                    "${matchedAlignments.get()}\t" +
                    Formats.percentFormat.format(100.0 * matchedAlignments.get() / totalAlignments.get()) +
                    "%"
        )
    }

    /**
     * Leaves both counters unchanged, so the counts keep growing across reset calls.
     */
    override fun reset() {
    }
}
