package com.fentatro.cli

import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.util.mapInParallelOrdered
import com.fentatro.core.alignment.AlignmentScoring
import com.fentatro.core.alignment.BandedAligner
import com.fentatro.core.alignment.BandedAlignment
import com.fentatro.core.sequence.Sequence
import com.fentatro.search.Database
import com.fentatro.search.DatabaseEntry
import com.fentatro.search.Formats
import com.fentatro.search.JsonSupport
import com.fentatro.search.ParamsBundleFactories
import com.fentatro.search.ParamsBundleResolver
import com.fentatro.search.PrefixTree
import com.fentatro.search.ReportingOutputPort
import com.fentatro.util.Report
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.atomic.AtomicLong
import kotlin.reflect.KProperty1
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberFunctions

/**
 * A raw preset bundle, as read from the presets resource. The companion and the nested objects
 * hold the shared helpers that the commands reach through this name.
 */
interface AbstractPresetBundleRaw<T> {
    /** Growable long lists kept in arrays whose element 0 holds the count (the values follow). */
    object LongArrays {
        /** [array] (null for a new list) with [value] added; a full array is copied into a larger one. */
        @JvmStatic
        fun append(array: LongArray?, value: Long): LongArray {
            val a = array ?: LongArray(4)
            val count = a[0].toInt()
            val result = if (count + 1 < a.size) a else a.copyOf(maxOf(4, a.size * 2))
            result[count + 1] = value
            result[0] = (count + 1).toLong()
            return result
        }
    }

    /** Report sections: a title line and the rows the block writes under it. */
    object ReportSection {
        @JvmStatic
        fun write(formats: com.fentatro.search.Formats, title: String, block: () -> Unit) {
            formats.section(title)
            block()
        }
    }

    /** Trust from CA certificates in a file (`MI_CUSTOM_CA`, read by `SslSocketFactories`). */
    object Certificates {
        /** A trust manager that trusts the PEM certificates read from [reader] (one or more). */
        @JvmStatic
        fun readTrustManager(reader: java.io.Reader): javax.net.ssl.X509TrustManager {
            val certificates = java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificates(reader.readText().toByteArray(Charsets.US_ASCII).inputStream())
            require(certificates.isNotEmpty()) { "No certificate in the CA file." }
            val store = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType())
            store.load(null, null)
            certificates.forEachIndexed { i, certificate -> store.setCertificateEntry("ca$i", certificate) }
            val factory = javax.net.ssl.TrustManagerFactory.getInstance("PKIX")
            factory.init(store)
            return factory.trustManagers.filterIsInstance<javax.net.ssl.X509TrustManager>().first()
        }
    }

    /** Name of the preset this one extends, if any. */
    val inheritFrom: String?

    /**
     * The value of the section [property] of this bundle (preset [name]); a section this bundle
     * lacks is taken from the preset it inherits from ([fallbackResolver] gives that preset's raw
     * bundle), and so on up the chain. Null when no bundle in the chain has the section.
     */
    fun <V> resolve(
        name: String,
        property: KProperty1<T, RawParams<V>?>,
        fallbackResolver: (String) -> Any?,
        nonNullResolver: com.fentatro.search.StringKeyedFunction<V>,
    ): V? {
        @Suppress("UNCHECKED_CAST")
        property.get(this as T)?.let { return it.value }
        val parentName = inheritFrom ?: return null
        @Suppress("UNCHECKED_CAST")
        val parent = fallbackResolver(parentName) as AbstractPresetBundleRaw<T>
        return parent.resolve(parentName, property, fallbackResolver, nonNullResolver)
    }

    companion object {
        /** The sequences joined in order. */
        @JvmStatic
        fun concatenate(vararg sequences: com.fentatro.core.sequence.NucleotideSequence): com.fentatro.core.sequence.NucleotideSequence =
            sequences.fold(com.fentatro.core.sequence.NucleotideSequence("")) { acc, s -> acc.concatenate(s) }

        /** [value] with at most four decimals, without trailing zeros (e.g. 2.5, 1000, 0.1235). */
        fun formatNumber(value: Double): String = java.text.DecimalFormat("0.####").format(value)

        /** A ratio of two counts for a report table cell (as [formatNumber]: 0.25, 0.0125). */
        fun formatRatio(ratio: Double): String = formatNumber(ratio)

        /** A QC value as printed beside its status (as [formatNumber]). */
        fun formatValue(value: Double): String = formatNumber(value)

        /** The format of [formatValue], for callers that format through it. */
        val valueFormatter: java.text.DecimalFormat get() = java.text.DecimalFormat("0.####")

        /** The features the run's clones were assembled by, as text ("CDR3"). */
        fun targetRegionDescription(runReport: com.fentatro.search.ValreVoRunReport): String = runReport.assemblingFeatures.encode()

        /** A share as a table cell, by default (as [formatNumber]). */
        fun formatDefault(value: Double): String = formatNumber(value)

        /** [stats] as one text cell: "mean ± sd (min-max)", e.g. "12.5 ± 3.1 (2-30)". */
        fun format(stats: com.fentatro.valrevo.cli.ValreVoCommandReport.StandardStats): String =
            "${formatNumber(stats.mean)} ± ${formatNumber(stats.stdDeviation)} (${formatNumber(stats.min)}-${formatNumber(stats.max)})"

        /** A share [fraction] (0.025) in percent with the sign: "2.5%". */
        fun formatPercent(fraction: Double): String = formatNumber(fraction * 100) + "%"

        /** A share [fraction] in percent with the sign, as [formatPercent]. */
        fun Double.toPercents(): String = formatPercent(this)

        /** [value] with four decimals, trailing zeros kept (0.0250). */
        fun withNonSignificantDigits(value: Double): String = java.text.DecimalFormat("0.0000").format(value)

        /** The ratio helpers under the name the report columns use (`AbstractPresetBundleRaw.Formats.formatRatio`). */
        val Formats: Companion get() = this

        /** The first [limit] elements of [port]. */
        fun <T : Any> limit(port: OutputPort<T>, limit: Long): ReportingOutputPort<T> = LimitedPort(port, limit)

        /** Prefix tree of the entries of [database], each stored under its sequence. */
        fun <S : Sequence<S>> buildPrefixTree(database: Database<S>): PrefixTree<S, DatabaseEntry<S>> =
            PrefixTree<S, DatabaseEntry<S>>(database.alphabet).also { tree ->
                database.entries.forEach { tree.put(it.sequence, it) }
            }

        /**
         * Identity of two sequences [editDistance] edits apart, over the longer one: 1 minus the
         * distance divided by the larger length (1 for two empty sequences).
         */
        fun identity(editDistance: Int, queryLength: Int, dbLength: Int): Double {
            val length = maxOf(queryLength, dbLength)
            return if (length == 0) 1.0 else 1.0 - editDistance.toDouble() / length
        }

        /** Score of [sequence] aligned to itself: the best score an alignment against it can reach. */
        fun <S : Sequence<S>> maxScore(scoring: AlignmentScoring<S>, sequence: S): Int =
            (0 until sequence.size()).sumOf { scoring.getScore(sequence.codeAt(it), sequence.codeAt(it)) }

        /** The bundle [base] names (looked up with [resolver]) or holds. */
        fun <B> resolveBase(resolver: ParamsBundleResolver<B>, base: ParamsBundleSpecBase<B>): B = when (base) {
            is ParamsBundleSpecBaseAddress -> resolver.resolvePreset(base.presetAddress)
            is ParamsBundleSpecBaseEmbedded -> base.bundle
        }

        /** [bundle] with [mixins] applied in order. */
        fun <B> applyMixins(mixins: List<Mixin<B>>, bundle: B): B = mixins.fold(bundle) { b, m -> m.apply(b) }

        /**
         * A base that no longer depends on files outside the program: an external preset is
         * resolved and embedded, any other base is kept as is.
         */
        fun <B> pack(
            resolver: ParamsBundleResolver<B>,
            base: ParamsBundleSpecBase<B>,
            @Suppress("UNUSED_PARAMETER") factories: ParamsBundleFactories,
        ): ParamsBundleSpecBase<B> =
            if (base is ParamsBundleSpecBaseAddress && resolver.isExternalPreset(base.presetAddress))
                ParamsBundleSpecBaseEmbedded(resolver.resolvePreset(base.presetAddress))
            else base

        /**
         * A function giving a copy of a data-class object whose [property] is replaced by [update] of
         * its current value (the object's `copy` is called with that one argument).
         */
        fun <T, V> updaterOf(property: KProperty1<T, V>, update: (V) -> V): (T) -> T = { obj ->
            val copy = obj!!::class.memberFunctions.single { it.name == "copy" }
            val parameter = copy.parameters.single { it.name == property.name }
            @Suppress("UNCHECKED_CAST")
            copy.callBy(mapOf(copy.instanceParameter!! to obj, parameter to update(property.get(obj)))) as T
        }

        /** A function giving a copy of an object with [property] set to [value] (see [updaterOf]). */
        fun <T, V> setterOf(property: KProperty1<T, V>, value: V): (T) -> T = updaterOf(property) { value }

        /** The empty range at [position]: a fixed edge for pattern search. */
        fun point(position: Int): com.fentatro.core.Range = com.fentatro.core.Range(position, position)

        /** The range of the whole [sequence]. */
        fun total(sequence: Sequence<*>): com.fentatro.core.Range = com.fentatro.core.Range(0, sequence.size())

        /** The nucleotide sequence of a sequence tag value (with or without quality); null for other values. */
        fun toNucleotideSequence(value: com.fentatro.search.TagValue): com.fentatro.core.sequence.NucleotideSequence? =
            (value.key() as? com.fentatro.search.NucleotideTagValue)?.sequence

        /** [seed] spread over all 64 bits (see [com.fentatro.search.Hash.mix]), for seeding random generators. */
        @JvmStatic
        fun mixSeed(seed: Long): Long = com.fentatro.search.Hash.mix(seed)

        /** Both values as a pair, or null when either is null. */
        fun <A : Any, B : Any> pairOrNull(first: A?, second: B?): Pair<A, B>? =
            if (first == null || second == null) null else first to second
    }

    /** Report output (text and JSON forms of a report), tag groups, alignment and record helpers. */
    object Helpers {
        /** Tag names by lower-case tag type name (e.g. "cell" to all cell tags, in order). */
        fun tagNamesByType(tagsInfo: com.fentatro.mitool.tag.TagsInfo): Map<String, List<String>> =
            com.fentatro.mitool.tag.TagType.values().associate { type ->
                type.name.lowercase() to tagsInfo.allTagsOfType(type).map { it.name }
            }

        /** The greatest of the non-null [items] by [comparator]; null when there is none. */
        fun <T : Any> greatestNonNull(items: List<T?>, comparator: Comparator<in T>): T? =
            items.filterNotNull().maxWithOrNull(comparator)

        /** Banded global alignment of the two ranges, see [BandedAligner.alignGlobal]. */
        fun <S : Sequence<S>> alignGlobal(
            scoring: AlignmentScoring<S>,
            seq1: S, seq2: S,
            offset1: Int, length1: Int,
            offset2: Int, length2: Int,
            width: Int
        ): BandedAlignment =
            BandedAlignment(BandedAligner.alignGlobal(scoring, seq1, seq2, offset1, length1, offset2, length2, width).toFloat())

        /** The text form of [report]; printed to stdout too when [print] is set. */
        fun reportText(report: Report, print: Boolean = true): String {
            val bytes = ByteArrayOutputStream()
            PrintStream(bytes, true, Charsets.UTF_8).use { report.writeReport(Formats(it, false)) }
            val text = bytes.toString(Charsets.UTF_8)
            if (print) kotlin.io.print(text)
            return text
        }

        /** The JSON form of [report], indented when [pretty] is set. */
        fun reportJson(report: Report, pretty: Boolean = true): String =
            if (pretty) JsonSupport.objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(report)
            else JsonSupport.objectMapper.writeValueAsString(report)

        /**
         * The quality at the position of [mutation] (see [com.fentatro.search.MutationUtil.position]);
         * an insertion after the last position takes the last one.
         */
        fun qualityAtMutation(quality: com.fentatro.core.sequence.SequenceQuality, mutation: Int): Byte =
            quality.value(minOf(com.fentatro.search.MutationUtil.position(mutation), quality.size() - 1))

        /** [property] read through [mapping]: the same order of the mapped objects (a [com.fentatro.search.MappedSortingProperty]). */
        @Suppress("UNCHECKED_CAST")
        fun <U, T> mappedProperty(
            property: com.fentatro.util.sorting.SortingProperty<in T, *>,
            mapping: java.util.function.Function<U, T>
        ): com.fentatro.util.sorting.SortingProperty<U, *> =
            com.fentatro.search.MappedSortingProperty(property as com.fentatro.util.sorting.SortingProperty<in T, Any?>, mapping)

        /**
         * The records of [reader], each with the outcome of [aligner] on the reads of its [targets]
         * tags (R1, R2 in this order), in input order; the alignment runs on [threads] threads.
         */
        fun alignRecords(
            reader: com.fentatro.search.MicRecordReader,
            aligner: com.fentatro.mitool.repertoire.align.FragmentAligner,
            targets: List<com.fentatro.mitool.tag.TagInfo>,
            threads: Int
        ): OutputPort<com.fentatro.search.SequenceProviders> =
            reader.mapInParallelOrdered(threads, 512) { record ->
                val reads = targets.map { tag ->
                    when (val value = record.tags[tag]) {
                        is com.fentatro.search.SequenceQualityTagValue -> value.data
                        is com.fentatro.search.NucleotideTagValue ->
                            com.fentatro.core.sequence.NSequenceWithQuality(value.sequence)
                        else -> throw IllegalArgumentException("Tag ${tag.name} holds no sequence: $value")
                    }
                }
                com.fentatro.search.SequenceProviders(record, aligner.align(reads))
            }
    }

    object TagCells {
        /**
         * A tag value as one table cell: the number, the text, or the bases (a sequence with
         * quality gives its bases only, so the cell holds no line break).
         */
        fun tagToString(value: com.fentatro.search.TagValue): String = value.key().toString()
    }

    object Caching {
        /** [sequence] with its feature sequences remembered once read. */
        fun <S : Any> cached(sequence: io.lorvivel.core.PartitionedSequence<S>): io.lorvivel.core.PartitionedSequenceCached<S> =
            io.lorvivel.core.PartitionedSequenceCached(sequence)
    }
}

/** Progress is the share of [limit] taken so far. */
private class LimitedPort<T : Any>(private val port: OutputPort<T>, private val limit: Long) : ReportingOutputPort<T> {
    private val taken = AtomicLong()

    @Volatile
    private var finished = false

    override fun take(): T? {
        if (taken.incrementAndGet() > limit) {
            finished = true
            return null
        }
        val value = port.take()
        if (value == null) finished = true
        return value
    }

    override fun getProgress(): Double = if (finished) 1.0 else minOf(taken.get(), limit).toDouble() / limit

    override fun isFinished(): Boolean = finished

    override fun close() {
        finished = true
        port.close()
    }
}
