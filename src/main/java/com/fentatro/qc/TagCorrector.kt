/*
 * Corrects sequencing errors in per-record tag sequences, one tag level ("step") at a time,
 * keeping each step's records in files under the work directory. initialize must run first: it
 * numbers every source record, checks the numbers strictly increase, and writes the records as
 * ITags to the step-0 file. finish then handles each step in turn. It reads the previous step's
 * file and groups the records, builds a map from each tag sequence to its corrected form, and
 * applies that map. It then re-sorts by the tags seen so far and writes the next step's file, or
 * produces the final index-sorted file after the last step or the optional post-filter. Only after
 * finish do attachTags (merge-joins corrected tags back onto a re-read source by index), getReport
 * and getCriticalThresholds work.
 */
package com.fentatro.qc

import cc.redberry.pipe.InputPort
import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.OutputPortFactory
import cc.redberry.pipe.blocks.Buffer
import cc.redberry.pipe.util.SimpleProcessorWrapper
import cc.redberry.pipe.util.drainToNoClose
import cc.redberry.pipe.util.filter
import cc.redberry.pipe.util.it
import cc.redberry.pipe.util.mapNotNull
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.core.sequence.SequenceQuality
import com.fentatro.core.tree.TreeSearchParameters
import com.fentatro.mitool.data.CriticalThresholdKey
import com.fentatro.mitool.refinement.ITags
import com.fentatro.mitool.refinement.ITagsKey
import com.fentatro.mitool.refinement.TagCorrectionReport
import com.fentatro.mitool.refinement.TagCorrectionStepReport
import com.fentatro.mitool.refinement.TagCorrectorParameters
import com.fentatro.mitool.refinement.gfilter.KeyExtractor
import com.fentatro.mitool.refinement.gfilter.KeyedFilterContext
import com.fentatro.mitool.refinement.gfilter.SequenceExtractor
import com.fentatro.mitool.refinement.gfilter.SequenceExtractorsFactory
import com.fentatro.mitool.refinement.gfilter.StreamGrouping
import com.fentatro.util.CanReportProgress
import com.fentatro.util.CanReportProgressAndStage
import com.fentatro.util.ProgressAndStage
import com.fentatro.util.startStage
import kotlin.jvm.internal.Ref
import org.apache.commons.math3.analysis.UnivariateFunction
import org.apache.commons.math3.analysis.solvers.BrentSolver
import org.apache.commons.math3.distribution.PoissonDistribution
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.function.ToIntFunction
import kotlin.math.max
import kotlin.math.min

class TagCorrector private constructor(
        private val parameters: TagCorrectorParameters,
        private val sourceData: TagsLayout,
        private val workDir: WorkDirectory,
        private val progressAndStage: ProgressAndStage,
        private val memoryBudget: Long,
        private val threads: Int,
        private val cacheSize: Int
) : CanReportProgressAndStage {
    private val tagsKeyIO = ITagsKey.Companion.IO(sourceData)
    private val tagsIO = ITags.Companion.IO(sourceData)
    /**
     * Built from the factory only after both ITagsKey and ITags serializers are registered;
     * FileSorter uses it in writeFinal.
     */
    private val serializer: SerializerRegistry
    private val factory: SerializersConfig = SerializersConfig()

    /**
     * Notified when a step ends and when a tag is corrected or discarded; volatile because
     * writeFinal may run on its own thread.
     */
    @Volatile
    var listener: TagCorrectionListener? = null

    /**
     * Guards initialize so it can run only once per instance.
     */
    private val initialized: AtomicBoolean = AtomicBoolean(false)

    /**
     * Stays -1 until initialize sends the end marker; it then holds the number of records written
     * to the step-0 file.
     */
    @Volatile
    private var inputCount: Long = -1

    /**
     * Stays -1 until writeFinal finishes; writeFinal refuses to run a second time once this is
     * set.
     */
    @Volatile
    private var finalCount: Long = -1

    /**
     * Number of records in the stream being processed, used as the expected count for progress; it
     * starts as the initialize count and is replaced after each step by the number of records
     * written for the next one.
     */
    @Volatile
    private var indexedCount: Long = -1
    /**
     * Maps each postFilter required-sequence name to its position in ITags.sequences; filled by
     * initialize and read by createSequenceExtractorsFactory.
     */
    private var tagNameIndices: Map<String, Int>? = null
    private val presortPath: WorkDirectory
    /**
     * Serialized record size reported by the last BucketSorter run; it is null until the first
     * on-disk sort and then drives the in-memory sort decision and chunkCount.
     */
    private var chunkSize: Long? = null
    private var report: TagCorrectionReport? = null
    /**
     * Null until finish completes, so getCriticalThresholds throws before that.
     */
    private var criticalThresholds: Map<CriticalThresholdKey, Double>? = null
    private val finalSortPath: Path
    private val finalPath: Path

    // probability threshold: root of the threshold function on [1e-6, 1]
    private val maxErrorSolver: Double by lazy {
        val function = ThresholdFunction(this)
        // Brent's method with absolute accuracy 1e-6 and at most 1000 evaluations; commons-math
        // throws if the function does not change sign between 1e-6 and 1.0 or needs more
        // evaluations.
        BrentSolver(1e-6).solve(1000, UnivariateFunction { x -> function(x) }, 1e-6, 1.0)
    }

    /**
     * Per-position substitution chance: the background rate plus the error probability of
     * minQuality, capped at 1. If these are 0.001 and 0.01, the result is 0.011.
     */
    private val substitutionProbability: Double by lazy {
        val substitutionProbability =
                parameters.backgroundSubstitutionRate + SequenceQuality.probabilityOfErrorFor(parameters.minQuality.toByte())
        min(1.0, substitutionProbability)
    }

    /**
     * Same sum as substitutionProbability but with the background indel rate.
     */
    private val indelProbability: Double by lazy {
        val indelProbability =
                parameters.backgroundIndelRate + SequenceQuality.probabilityOfErrorFor(parameters.minQuality.toByte())
        min(1.0, indelProbability)
    }
    /**
     * Per-error probabilities in the order maxErrors consumes them for the total-error limit.
     */
    private val errorThresholds: List<Double>
    /**
     * Writer pool for the step files and the final file.
     */
    private val tagsCache: WriterPool<ITags>
    /**
     * Reader pool that opens the same files for multi-threaded reading.
     */
    private val tagsPort: ReaderPool<ITags>

    init {
        factory.register(ITagsKey::class.java, tagsKeyIO)
        factory.register(ITags::class.java, tagsIO)
        serializer = factory.serializers
        tagsCache = WriterPool(cacheSize, factory.outputState(), 500000, WriterOptions.defaults())
        tagsPort = ReaderPool(ITags::class.java, threads, factory.inputState())

        presortPath = workDir.subdirectory(".presort")
        finalSortPath = workDir.file(".tags-final-sort")
        finalPath = workDir.file(".tags-final")

        // Per-error probabilities, limited by the maximal total number of errors
        val desc = mutableListOf<Double>()
        // sortedBy is stable, so on equal counts the substitution probabilities come first. For
        // example, maxSubstitutions 2, maxIndels 1 and maxTotalErrors 2 give [indel, sub, sub],
        // which is then cut to [indel, sub].
        listOf(
                Pair(parameters.maxSubstitutions, substitutionProbability),
                Pair(parameters.maxIndels, indelProbability)
        ).sortedBy { it.first }.forEach { (count, probability) ->
            for (i in 1 .. count) desc += probability
        }
        // The list length is min(maxSubstitutions + maxIndels, maxTotalErrors), which is never
        // below the maxErrors loop bound min(max(subs, indels), total), so errorThresholds[i]
        // stays in range there.
        errorThresholds = desc.take(parameters.maxTotalErrors)
    }

    /**
     * Starts with a fresh "Initialization" stage.
     */
    constructor(
            parameters: TagCorrectorParameters,
            sourceData: TagsLayout,
            workDir: WorkDirectory,
            memoryBudget: Long,
            threads: Int,
            cacheSize: Int
    ) : this(parameters, sourceData, workDir, ProgressAndStage("Initialization"), memoryBudget, threads, cacheSize)

    /**
     * Defaults memoryBudget to 2_000_000_000, the unit used by getPort and chunkCount.
     */
    constructor(
            parameters: TagCorrectorParameters,
            sourceData: TagsLayout,
            workDir: WorkDirectory,
            threads: Int,
            cacheSize: Int
    ) : this(parameters, sourceData, workDir, 2_000_000_000L, threads, cacheSize)

    /**
     * Reads every source record and writes it as ITags(index, tag values, required sequences) to
     * the step-0 file. indexSrc supplies the record index and seqSrc the tag values, positioned as
     * in sourceData.tagTypes.
     */
    fun <T> initialize(fm: ProgressOutputPort<T>, factory: SequenceExtractorsFactory<T>,
                       indexSrc: (T) -> Long = counterSource(), seqSrc: (T) -> Array<Any>) {
        val indexExtractors = mutableMapOf<String, Int>()
        val requiredSequences = parameters.postFilter?.requiredSequences
        // The order of requiredSequences fixes where each extracted sequence sits in
        // ITags.sequences.
        val extractors =
                if (requiredSequences != null) {
                    requiredSequences.mapIndexed { index, s ->
                        indexExtractors[s] = index
                        factory.getSequenceExtractor(s)
                    }
                } else {
                    emptyList()
                }
        tagNameIndices = indexExtractors

        val port = getInputPort(0)

        if (!initialized.compareAndSet(false, true)) throw IllegalStateException("Initializer already created")

        val localCounter = AtomicLong()

        // Forwards records to the step-0 writer and counts them; on the null end marker it
        // publishes the count to both indexedCount and inputCount.
        val countingPort = object : InputPort<ITags> {
            override fun put(o: ITags?) {
                port.put(o)
                if (o != null) localCounter.incrementAndGet()
                else {
                    indexedCount = localCounter.get()
                    inputCount = localCounter.get()
                }
            }
        }

        // The end marker is sent even if reading fails, so the writer is closed and the counts are
        // set.
        AutoCloseable { countingPort.put(null) }.use {
            // Progress during initialization is taken from the source port.
            progressAndStage.delegate(fm as CanReportProgress)

            // Indices must strictly increase from the first record on: 0, 1, 1 fails at the third
            // record. attachTags later relies on this order.
            var lastIndex = Long.MIN_VALUE
            while (true) {
                val obj: T = fm.take() ?: break
                val i = indexSrc(obj)
                if (i <= lastIndex) throw RuntimeException("Non monotonic record indexing")
                lastIndex = i
                val tags = seqSrc(obj)
                sourceData.tagTypes.forEachIndexed { index, type ->
                    (type as Class<*>).isInstance(tags[index])
                }
                // Same order as tagNameIndices, so the extractor for a name can find its sequence
                // by index.
                val seqs = extractors.map {
                    it.get(obj)
                }.toTypedArray()
                countingPort.put(ITags(i, tags, seqs))
            }
        }
    }

    /**
     * Returns the source records that still have tags after correction, each passed with its
     * corrected tag values to seqSrc. The final file is sorted by index and may skip records, so
     * source records with smaller indices are dropped. With tags 0, 2 and a source 0, 1, 2,
     * records 0 and 2 are returned. The source must produce the same indices as in initialize; a
     * source that passes the tag's index or runs out throws.
     */
    fun <T> attachTags(fm: ProgressOutputPort<T>, indexSrc: (T) -> Long = counterSource(),
                       seqSrc: (T, Array<Any>) -> T): ProgressOutputPort<T> {
        val tagsReader = tagsPort.open(finalPath, threads)

        return ProgressOutputPorts.wrap(object : OutputPort<T> {
            private var lastTagIndex: Long = Long.MIN_VALUE

            override fun take(): T? {
                // Ends as soon as the tags run out, even if the source has more records.
                val nextTags = tagsReader.take() ?: return null
                if (lastTagIndex >= nextTags.index) throw RuntimeException("Inconsistent i-tag sorting.")
                lastTagIndex = nextTags.index
                while (true) {
                    val obj: T = fm.take() ?: throw RuntimeException("Inconsistent indexing")
                    val index = indexSrc(obj)
                    if (index == nextTags.index)
                        return seqSrc(obj, nextTags.values)
                    if (index > nextTags.index)
                        throw RuntimeException("Inconsistent indexing")
                }
            }

            // The source is closed even if closing the tag reader throws.
            override fun close() {
                try {
                    tagsReader.close()
                } finally {
                    fm.close()
                }
            }

        }, fm)
    }

    /**
     * Runs every correction step in order, then the optional post-filter, and stores the report
     * with elapsed time, input and final counts.
     */
    fun finish() {
        val time = System.nanoTime()

        // initialize must have sent its end marker first.
        if (indexedCount == -1L) throw IllegalStateException("Not initialized")

        val reports = mutableListOf<TagCorrectionStepReport>()

        for (step in sourceData.tagNames.indices) {
            val sliceName = sourceData.tagNames[step]

            // Filter of tag values for this step
            val stepType: TagValueFilter? = sourceData.filters[step]

            // whether correction is applied at this step
            val isCorrected = sourceData.correct[step]

            // Per-step statistics, filled in by the counting, correction and diversity code below.
            val slicedTagCounts = TagCounts(sliceName)

            // the result is written to a file if another step or the post-filter follows
            val isNotTheLastFlow = step != sourceData.stepCount - 1 ||
                    step == sourceData.stepCount - 1 && parameters.postFilter != null

            // Streams the step file into port: it groups the records, corrects or filters each
            // group, then either sorts and writes for the next step or passes records straight to
            // the final writer.
            fun createPortsAndAttach(port: InputPort<ITags>) {
                val sourcePort = getOutputPort(step)

                // After step 0, progress is reported over the whole file here; for step 0 it is
                // reported per stage inside the group loop.
                val inputPort: OutputPort<ITags> =
                        if (step > 0) {
                            val progressPort = CountingPorts.withExpectedCount(sourcePort, indexedCount)
                                    .reportingTo(progressAndStage, "Processing $sliceName")
                            ClosingOutputPort(progressPort, sourcePort)
                        } else sourcePort

                inputPort.use { sortedPort ->
                    val slicedQualities: OutputPort<ITags>? =
                            if (sourceData.correct[step]) getOutputPort(step)
                            else null

                    slicedQualities.use { quals ->
                        val groups = PortGrouping.groupBy(sortedPort, GroupKeyFunction(step))

                        var count = 0L
                        while (true) {
                            val group = groups.take() ?: break
                            slicedTagCounts.groups += 1L
                            // Only step 0 reports detailed stages; it is expected to form a single
                            // group covering all records.
                            val stage = if (step == 0) progressAndStage else null

                            val outputPort: OutputPort<ITags> =
                                    if (isCorrected) {
                                        val map = createCorrectedQualitiesMap(
                                                SimpleProcessorWrapper(group, TagSequenceProcessor(step)),
                                                slicedTagCounts, stage, sliceName,
                                                if (step == 0) indexedCount else -1L, step, stepType)
                                        assert(step != 0 || group.count == indexedCount)

                                        // Output diversity is the number of distinct corrected
                                        // values the group maps to.
                                        slicedTagCounts.outputDiversity += map.values.toSet().size

                                        CountingPorts.withExpectedCount(
                                                AbstractPresetBundleRaw.Extensions.countingPort(quals!!, group.count)
                                                        .reportingTo(stage, "Applying correction, sorting & filtering $sliceName")
                                                        .mapNotNull(CorrectionApplier(map, step, slicedTagCounts)),
                                                group.count)
                                    } else if (stepType != null) {
                                        group.filter(TagFilter(step, stepType))
                                    } else group

                            // sorting by tags up to this step and writing for the next step
                            if (isNotTheLastFlow) {
                                // Sorts by the key of tags 0..step so the next step can group by
                                // them.
                                val sortedTags = getPort(outputPort, step)

                                sortedTags.reportingTo(stage, "Writing $sliceName").use { encodedPort ->
                                    val lastValue = Ref.ObjectRef<Any?>()
                                    val distinct = Ref.LongRef()
                                    val records = Ref.LongRef()
                                    SimpleProcessorWrapper(encodedPort, StepDiversityCounter(records, step, lastValue, distinct))
                                            .drainToNoClose(port)
                                    if (!isCorrected) {
                                        slicedTagCounts.inputDiversity += distinct.element
                                        slicedTagCounts.inputRecords += records.element
                                        slicedTagCounts.outputDiversity += distinct.element
                                        slicedTagCounts.outputRecords += records.element
                                    }
                                }
                                // Records written for the next step; this becomes indexedCount
                                // after the loop.
                                count += sortedTags.count
                            } else outputPort.drainToNoClose(port)
                        }
                        indexedCount = count
                    }
                }
            }

            // The next step's writer always gets its end marker, even on failure.
            if (isNotTheLastFlow) {
                val port = getInputPort(step + 1)
                AutoCloseable { port.put(null) }.use {
                    createPortsAndAttach(port)
                }
            } else {
                // For the last step without a post-filter, writeFinal runs on another thread and
                // reads from a 1024-record buffer while this thread fills it.
                val innerPort = Buffer<ITags>(1024)
                val port = innerPort.createInputPort()!!
                var failure: Throwable? = null
                val trd = Thread {
                    try {
                        writeFinal(innerPort as OutputPort<ITags>)
                    } catch (t: Throwable) {
                        failure = t
                        // After a failure the writer thread keeps draining, so the producer never
                        // blocks on a full buffer; the failure is rethrown after join.
                        while (innerPort.take() != null) {
                        }
                    }
                }
                trd.start()
                try {
                    createPortsAndAttach(port)
                    val isAlive = trd.isAlive
                    assert(isAlive)
                } finally {
                    // The end marker lets the writer thread finish before join.
                    port.put(null)
                    trd.join()
                }
                failure?.let { throw it }
                assert(finalCount != -1L)
            }

            val stepReport = TagCorrectionStepReport(
                    slicedTagCounts.name,
                    slicedTagCounts.groups, slicedTagCounts.inputDiversity,
                    slicedTagCounts.inputRecords, slicedTagCounts.highQualityTags,
                    slicedTagCounts.highQualityRecords, slicedTagCounts.correctedTags,
                    slicedTagCounts.correctedRecords, slicedTagCounts.discardedTags,
                    slicedTagCounts.discardedRecords, slicedTagCounts.recursiveCorrections,
                    slicedTagCounts.filteredTags,
                    slicedTagCounts.outputDiversity, slicedTagCounts.outputRecords,
                    sourceData.correct[step]
            )
            listener?.stepFinished(step, stepReport)
            reports += stepReport
        }

        // The post-filter reads the file written by the last step (index stepCount), groups
        // through StreamGroupingImpl and works under the .flt subdirectory.
        val filterReport =
                if (parameters.postFilter != null) {
                    val outputPortFactory = createOutputPortFactory(sourceData.stepCount)
                    val filterContext = KeyedFilterContext(workDir.subdirectory(".flt"),
                            StreamGroupingImpl(), createSequenceExtractorsFactory())
                    progressAndStage.setStage("Filtering")
                    // While filtering, progress is no longer taken from the source port and is set
                    // to NaN.
                    progressAndStage.unDelegate()
                    progressAndStage.progress = Double.NaN

                    val finalFilter = parameters.postFilter!!.filter(filterContext, outputPortFactory)

                    progressAndStage.setStage("Writing result")
                    writeFinal(finalFilter.createPort())
                    criticalThresholds = finalFilter.getCriticalThresholds()
                    finalFilter.getReport()
                } else {
                    criticalThresholds = emptyMap()
                    null
                }

        progressAndStage.finish()

        report = TagCorrectionReport(System.nanoTime() - time, inputCount, finalCount, reports, filterReport)
    }

    /**
     * Sorts records back by index with an on-disk sort and writes them to the final file read by
     * attachTags. It can run only once per instance.
     */
    private fun writeFinal(port: OutputPort<ITags>) {
        if (finalCount != -1L) throw IllegalStateException("Final result already created")

        val countPort = CountingPorts.withExpectedCount(port, indexedCount)

        FileSorter.sort(countPort.reportingTo(progressAndStage, "Final sorting"),
                Comparator.comparingLong<ITags> { it.index }, chunkCount, ITags::class.java, serializer,
                finalSortPath.toFile()).use { sortedPort ->
            val finalPort = CountingPorts.withExpectedCount(sortedPort, indexedCount)

            val writer = finalInputPort
            // The final writer gets its end marker even if writing fails.
            AutoCloseable { writer.put(null) }.use {
                finalPort.reportingTo(progressAndStage, "Writing correction result")
                        .drainToNoClose(writer)
            }
            assert(finalPort.count == countPort.count)
        }

        // Set only after the sorted output is fully written, so it is a completed count.
        finalCount = countPort.count
    }

    /**
     * Builds the correction map for one group. It counts distinct tag sequences and splits them by
     * quality. It then lets high-quality tags absorb nearby tags with lower or equal counts when
     * the candidate's count fits the error model. Uncorrected low-quality tags are dropped, chains
     * of corrections are collapsed, and targets rejected by the step filter are removed. Sequences
     * absent from the returned map have no corrected value.
     */
    private fun createCorrectedQualitiesMap(
            port: OutputPort<NSequenceWithQuality>,
            counts: TagCounts,
            stage: ProgressAndStage?,
            sliceName: String,
            total: Long,
            step: Int,
            filter: TagValueFilter?
    ): Map<NucleotideSequence, NSequenceWithQuality> {
        // LinkedHashMap keeps first-seen order, so iteration and the map built from it follow
        // input order.
        val accumulators = LinkedHashMap<NucleotideSequence, TagAccumulator>()
        val countingProgress = stage?.startStage("Counting $sliceName", total)
        while (true) {
            val tag = port.take() ?: break
            val accumulator = accumulators.computeIfAbsent(tag.sequence) { TagAccumulator(tag.size()) }
            accumulator.count += 1L
            accumulator.quality.add(tag.quality)
            accumulator.secondaryQuality.accumulate(tag.quality)
            counts.inputRecords += 1L
            // The first record of a sequence also counts toward input diversity.
            if (accumulator.count == 1L)
                counts.inputDiversity += 1L
            countingProgress?.next()
        }

        // Starts as an identity map holding the aggregated quality; corrections overwrite entries.
        var corrections: MutableMap<NucleotideSequence, NSequenceWithQuality> = LinkedHashMap()
        for ((sequence, accumulator) in accumulators)
            corrections[sequence] = NSequenceWithQuality(sequence, accumulator.quality.build())

        val highQuality = mutableListOf<TagEntry>()
        val lowQuality = mutableListOf<TagEntry>()
        val entries = accumulators.map { (sequence, accumulator) ->
            TagEntry(maskWildcards(sequence, accumulator.quality.build()),
                    accumulator.secondaryQuality.toQuality(), accumulator.count)
        }
        for (entry in entries) {
            // A tag is high quality only if its lowest position quality reaches minQuality: with
            // minQuality 20, [30, 25, 19] is low quality.
            if (entry.tag.quality.minValue() >= parameters.minQuality) {
                highQuality += entry
                counts.highQualityTags += 1L
                counts.highQualityRecords += entry.count
                continue
            }
            entry.highQuality = false
            lowQuality += entry
        }

        // The tree starts with only low-quality tags; each high-quality tag is added after it is
        // processed, so later ones in sort order can absorb earlier ones.
        val tree = SequenceTree<TagEntry>(NucleotideSequence.ALPHABET)
        for (entry in lowQuality)
            tree.put(entry.tag.sequence, entry)

        val correctingProgress = stage?.startStage("Correcting $sliceName", highQuality.size.toLong())
        if (highQuality.size > 1)
            highQuality.sortWith(TagEntryComparator())
        for (entry in highQuality) {
            val maxErrors = maxErrors(entry)
            // With no allowed errors there is nothing to search, and the tag is just made
            // available to later tags.
            if (maxErrors.substitutions == 0 && maxErrors.indels == 0 || maxErrors.total == 0) {
                tree.put(entry.tag.sequence, entry)
                continue
            }
            // The indel limit is passed for two parameters, with the total limit last.
            val search = tree.neighborhoodIterator(entry.tag.sequence,
                    TreeSearchParameters(maxErrors.substitutions, maxErrors.indels, maxErrors.indels, maxErrors.total),
                    null)
            while (true) {
                val candidate = search.next() as TagEntry? ?: break
                // A candidate is only absorbed by a tag with at least as many records.
                if (candidate.count <= entry.count) {
                    // The expected number of candidate records produced by errors from this tag.
                    // It is entry.count times, for each mutation, the error probability at that
                    // position of the candidate's secondary quality plus the background rate.
                    // Count 1000 and one substitution at 0.001 + 0.001 give 2.0.
                    var probability = entry.count.toDouble()
                    val mutations = search.currentMutations().invert()
                    val mutationCodes = (0 until mutations.size()).map { mutations.getMutation(it) }
                    for (mutation in mutationCodes) {
                        probability *= SequenceQuality.probabilityOfErrorFor(
                                AbstractPresetBundleRaw.Extensions.qualityAtMutation(candidate.secondaryQuality, mutation)) +
                                (if (MutationUtil.isSubstitution(mutation)) parameters.backgroundSubstitutionRate
                                else parameters.backgroundIndelRate)
                    }
                    // Corrects when the expected count is not below the threshold and the
                    // Poisson(expected) CDF at the candidate's count is below 1 - correctionPower.
                    // Expected 2.0 and count 1 give e^-2 * 3 ≈ 0.406, which is corrected when
                    // correctionPower is 0.5 but not when it is 0.99.
                    if (!(probability < maxErrorSolver) &&
                            poisson(probability).cumulativeProbability(candidate.count.toInt()) < nonCorrectionPower) {
                        // Removing the candidate hides it from searches by later tags.
                        tree.remove(candidate.tag.sequence)
                        corrections[candidate.tag.sequence] = entry.tag
                        counts.correctedTags += 1L
                        counts.correctedRecords += candidate.count
                        listener?.onCorrect(step, entry, candidate)
                    }
                }
            }
            tree.put(entry.tag.sequence, entry)
            correctingProgress?.next()
        }

        val removingProgress = stage?.startStage("Removing secondary tags for $sliceName", lowQuality.size.toLong())
        // Low-quality tags still mapped to themselves are removed, so their records have no
        // corrected value.
        for (entry in lowQuality) {
            val sequence = entry.tag.sequence
            val corrected = corrections[sequence]
            if (corrected?.sequence == sequence) {
                corrections.remove(sequence)
                counts.discardedTags += 1L
                counts.discardedRecords += entry.count
                listener?.onDiscard(step, entry)
            }
            removingProgress?.next()
        }

        // resolving chains of corrections
        var iteration = 0
        var changed: Boolean
        do {
            val progress = stage?.startStage("Applying #${++iteration} recursive correction for $sliceName",
                    corrections.size.toLong())
            changed = false
            val updated = LinkedHashMap<NucleotideSequence, NSequenceWithQuality>()
            for ((key, value) in corrections) {
                if (key == value.sequence) {
                    updated[key] = value
                    continue
                }
                val next = corrections[value.sequence]
                if (next != value) {
                    changed = true
                    updated[key] = next!!
                    counts.recursiveCorrections += 1L
                } else {
                    updated[key] = value
                }
                progress?.next()
            }
            corrections = updated
        } while (changed)

        // Drops mappings whose corrected sequence the step filter rejects, counting each as a
        // filtered tag.
        if (filter != null) {
            val filtered = LinkedHashMap<NucleotideSequence, NSequenceWithQuality>()
            for ((key, value) in corrections) {
                if (filter.accepts(value.sequence)) {
                    filtered[key] = value
                    continue
                }
                counts.filteredTags += 1L
            }
            corrections = filtered
        }
        return corrections
    }

    /**
     * Returns records sorted by the key of tags 0..step. The sort runs in memory when the expected
     * size times (chunkSize + 16) is under memoryBudget. For example, 1,000,000 records with
     * chunkSize 100 need 116,000,000, under the default budget. Otherwise it uses an on-disk
     * bucket sort with 4 as a parameter, partitioned by key hash.
     */
    private fun getPort(port: OutputPort<ITags>, step: Int): CountingOutputPort<ITags> {
        val comparator = Comparator.naturalOrder<ITagsKey>()
        val sorting = object : KeyHashSorting<ITags, ITagsKey> {
            override fun hashCode(entity: ITags): Int = entity.key(0, step + 1).hashCode()

            override fun getPropertyComparator(): Comparator<ITagsKey> = comparator

            override fun property(entity: ITags): ITagsKey = entity.key(0, step + 1)
        }
        // small inputs are sorted in memory
        if (port is CountingOutputPort<*> && chunkSize != null) {
            // This needs a counted port and a record size from an earlier on-disk sort, so the
            // first sort always goes to disk.
            if (port.expectedSize() * (chunkSize!! + 16L) < memoryBudget)
                return CountingPorts.fromCollection(port.it.sortedWith(sorting.sortingComparator()))
        }
        val sorter = BucketSorter(ITags::class.java, ToIntFunction<ITags> { sorting.hashCode(it) },
                sorting.entityComparator(), 4, presortPath, threads, cacheSize,
                factory.outputState(), factory.inputState(), memoryBudget, max(chunkSize ?: 2048L, 100L))
        val sorted = sorter.sort(port)
        if (sorter.recordSize.get() == -1L) throw IllegalStateException("Not yet initialized.")
        // The measured record size feeds later in-memory checks and chunkCount.
        chunkSize = sorter.recordSize.get()
        return sorted
    }

    /**
     * Shrinks each error limit to the first count i at which entry.count times i+1 per-error
     * probabilities falls below the threshold. With count 1000, probability 0.01 and a threshold
     * of 0.5, one error gives 10 and two give 0.1, so the limit becomes 1. Limits only go down,
     * never above the parameters.
     */
    private fun maxErrors(entry: TagEntry): MaxErrors {
        var substitutionsProbability = entry.count.toDouble()
        var indelsProbability = entry.count.toDouble()
        var genericProbability = entry.count.toDouble()
        var maxSubstitutions = parameters.maxSubstitutions
        var maxIndels = parameters.maxIndels
        var maxTotalErrors = parameters.maxTotalErrors
        val minOfMaxErrors = Math.min(Math.max(parameters.maxSubstitutions, parameters.maxIndels), parameters.maxTotalErrors)
        for (i in 0 until minOfMaxErrors) {
            substitutionsProbability *= substitutionProbability
            indelsProbability *= indelProbability
            genericProbability *= errorThresholds[i]
            if (substitutionsProbability < maxErrorSolver) {
                maxSubstitutions = Math.min(maxSubstitutions, i)
            }
            if (indelsProbability < maxErrorSolver) {
                maxIndels = Math.min(maxIndels, i)
            }
            if (genericProbability < maxErrorSolver) {
                maxTotalErrors = Math.min(maxTotalErrors, i)
            }
        }
        return MaxErrors(maxSubstitutions, maxIndels, maxTotalErrors)
    }

    /**
     * The Poisson CDF bound used by the correction test.
     */
    private val nonCorrectionPower: Double
        get() = 1.0 - parameters.correctionPower

    /**
     * Progress, stage and finished state all come from progressAndStage.
     */
    override fun getProgress(): Double {
        return progressAndStage.progress
    }

    override fun getStage(): String {
        return progressAndStage.stage
    }

    override fun isFinished(): Boolean {
        return progressAndStage.isFinished()
    }

    /**
     * Maps post-filter tag requests onto consecutive sort levels from position on, expanding
     * aliases looked up in lower case. Each call returns a key extractor for those levels and a
     * grouping that starts after them. With tagNames [CELL, UMI] at position 0, a request for
     * [CELL] gives key(0, 1) and a grouping at 1, while a request for [UMI] throws.
     */
    private inner class StreamGroupingImpl private constructor(private val position: Int) : StreamGrouping<ITags> {

        constructor() : this(0)

        override fun getKeyExtractor(tagNames: List<String>): Pair<KeyExtractor<ITags>, StreamGrouping<ITags>> {
            val resultFactories = tagNames.flatMap { tagName ->
                sourceData.tagAliases[tagName.lowercase()] ?: listOf(tagName)
            }
            for ((i, v) in resultFactories.withIndex()) {
                if (i + position >= sourceData.tagNames.size)
                    throw IllegalArgumentException("Insufficient sorting depth. Not sorted by: $v")
                if (sourceData.tagNames[i + position] != v)
                    throw IllegalArgumentException("Unexpected filter tag request. Requested $v but next level is ${sourceData.tagNames[i + position]}.")
            }
            val size = resultFactories.size
            return Pair(object : KeyExtractor<ITags> {
                override val clazz: Class<ITagsKey>
                    get() = ITagsKey::class.java

                override operator fun get(tags: ITags): Any {
                    return tags.key(position, size)
                }
            }, StreamGroupingImpl(position + resultFactories.size))
        }
    }

    /**
     * Throws until finish has completed.
     */
    fun getReport(): TagCorrectionReport {
        return report!!
    }

    fun getCriticalThresholds(): Map<CriticalThresholdKey, Double> {
        return criticalThresholds!!
    }

    /**
     * Every call opens a new writer on the step file.
     */
    private fun getInputPort(step: Int): InputPort<ITags> = tagsCache.open(tagsFile(step)) as InputPort<ITags>

    /**
     * Every call opens a new reader, so one file can be read by several readers.
     */
    private fun getOutputPort(step: Int): OutputPort<ITags> = tagsPort.open(tagsFile(step), threads) as OutputPort<ITags>

    /**
     * Step files are named .tags-<step> in the work directory.
     */
    private fun tagsFile(step: Int): Path = workDir.file(".tags-$step")

    /**
     * Chunk count for the final sort: memoryBudget divided by the record size, or 2048 before any
     * size is known, capped at 1,000,000. With the default budget this is 976562; toIntExact
     * throws if the quotient exceeds Int range.
     */
    private val chunkCount: Int
        get() = Math.min(Math.toIntExact(memoryBudget / (chunkSize ?: 2048L)), 1000000)

    /**
     * Every access opens a new writer on the final file.
     */
    private val finalInputPort: WriterPool<ITags>.Writer
        get() = tagsCache.open(finalPath)!!

    /**
     * Requires initialize to have set tagNameIndices; an unknown name fails on the !! lookup.
     */
    private fun createSequenceExtractorsFactory(): SequenceExtractorsFactory<ITags> {
        return object : SequenceExtractorsFactory<ITags> {
            private val tagIndices: Map<String, Int> = tagNameIndices!!

            override fun getSequenceExtractor(seqKey: String): SequenceExtractor<ITags> {
                val index = tagIndices[seqKey]!!
                return SequenceExtractor { given -> given.sequences[index] }
            }
        }
    }

    /**
     * Each createPort opens a new reader on step b's file; close does nothing.
     */
    private fun createOutputPortFactory(b: Int) = object : OutputPortFactory<ITags> {
        override fun createPort(): OutputPort<ITags> = getOutputPort(b)

        override fun close() {}
    }

    companion object {

        /**
         * Each call makes its own counter starting at 0, so the default sources in initialize and
         * attachTags number records the same way.
         */
        fun <T> counterSource(): (T) -> Long {
            val long = AtomicLong(0)
            return {
                long.getAndIncrement()
            }
        }

        // sets zero quality at wildcard positions if any of them has a non-zero quality
        fun maskWildcards(sequence: NucleotideSequence, quality: SequenceQuality): NSequenceWithQuality {
            // For ACN with qualities [30, 30, 5], N is a wildcard with quality 5, so masking is
            // needed and that position becomes 0. If every wildcard already has quality 0, the
            // input quality is wrapped as is.
            val hasQualityOnWildcards = (0 until sequence.size()).any {
                NucleotideSequence.ALPHABET.isWildcard(AbstractPresetBundleRaw.Extensions.codeAt(sequence, it)) &&
                        AbstractPresetBundleRaw.Extensions.qualityAt(quality, it) > 0
            }
            if (!hasQualityOnWildcards)
                return NSequenceWithQuality(sequence, quality)
            val builder = QualityBuilder().append(quality) as QualityBuilder
            for (i in 0 until sequence.size()) {
                if (NucleotideSequence.ALPHABET.isWildcard(AbstractPresetBundleRaw.Extensions.codeAt(sequence, i)))
                    builder.resetQuality(i)
            }
            return NSequenceWithQuality(sequence, builder.build() as SequenceQuality)
        }

        /**
         * commons-math Poisson with mean, CDF accuracy 0.0001 and at most 1,000,000 iterations.
         */
        private fun poisson(mean: Double): PoissonDistribution = PoissonDistribution(mean, 0.0001, 1000000)

        data class MaxErrors(val substitutions: Int, val indels: Int, val total: Int)

        /**
         * Per-sequence record count plus two quality accumulators sized to the tag length: quality
         * builds the value stored in the map, secondaryQuality gives the qualities used in the
         * correction test.
         */
        class TagAccumulator private constructor(
                val quality: QualityAccumulator,
                val secondaryQuality: SecondaryQualityAccumulator
        ) {
            var count: Long = 0L

            constructor(length: Int) : this(QualityAccumulator(length), SecondaryQualityAccumulator(length))
        }
    }
}
