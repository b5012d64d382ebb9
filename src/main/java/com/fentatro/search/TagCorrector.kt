/*
 * Corrects tag values for a stream of records in several steps. feedTags writes each record's tags
 * to a first temporary file. finish then runs one step per entry of io.names. Each step reads the
 * previous file, groups records by the tags already handled, corrects or whitelist-filters the
 * current tag inside each group, and writes a file sorted by one more tag level. After the last
 * step, or after the optional post filter, writeFinal sorts records back by position into the
 * final file, and joinRecords merges that file with the original records through TagJoinPort.
 * Counts and size estimates pass between phases through fields such as presortCount, blockSize,
 * tagIndexes and outputCount, so feedTags must finish before finish runs, and finish must run
 * before report, criticalThresholds or joinRecords.
 */
package com.fentatro.search

import cc.redberry.pipe.InputPort
import cc.redberry.pipe.OutputPort
import cc.redberry.pipe.OutputPortFactory
import cc.redberry.pipe.Processor
import cc.redberry.pipe.blocks.Buffer
import cc.redberry.pipe.util.SimpleProcessorWrapper
import cc.redberry.pipe.util.drainToNoClose
import cc.redberry.pipe.util.filter
import cc.redberry.pipe.util.it
import cc.redberry.pipe.util.mapNotNull
import cc.redberry.primitives.Filter
import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.io.sequence.IO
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
import com.fentatro.mitool.refinement.gfilter.KeyedFilterReport
import com.fentatro.mitool.refinement.gfilter.SequenceExtractor
import com.fentatro.mitool.refinement.gfilter.SequenceExtractorsFactory
import com.fentatro.mitool.refinement.gfilter.StreamGrouping
import com.fentatro.util.CanReportProgressAndStage
import com.fentatro.util.ProgressAndStage
import com.fentatro.util.startStage
import org.apache.commons.math3.analysis.solvers.BrentSolver
import org.apache.commons.math3.distribution.PoissonDistribution
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.function.ToIntFunction
import kotlin.math.max
import kotlin.math.min

/**
 * The progress object receives every stage and progress update, and CanReportProgressAndStage is
 * delegated to it, so anyone watching this corrector sees the phase currently running.
 */
class TagCorrector private constructor(
    private val parameters: TagCorrectorParameters,
    private val io: IO,
    private val layout: CloseAction,
    private val progress: ProgressAndStage,
    private val memoryBudget: Long,
    private val chunkSize: Int,
    private val cacheSize: Int
) : CanReportProgressAndStage by progress {

    /**
     * Starts the progress object in the "Initialization" stage.
     */
    constructor(
        parameters: TagCorrectorParameters,
        io: IO,
        layout: CloseAction,
        /* maximum memory usage budget */
        memoryBudget: Long,
        chunkSize: Int,
        cacheSize: Int
    ) : this(
        parameters, io, layout, ProgressAndStage("Initialization"),
        memoryBudget, chunkSize, cacheSize
    )

    /**
     * Uses a fixed memory budget of 2_000_000_000 and passes the last two arguments on as
     * chunkSize and cacheSize.
     */
    constructor(
        parameters: TagCorrectorParameters,
        tags: IO,
        tempFilesFactory: CloseAction,
        inputConcurrency: Int,
        outputConcurrency: Int
    ) : this(parameters, tags, tempFilesFactory, 2_000_000_000, inputConcurrency, outputConcurrency)

    /* miss rate for corrections */
    internal val correctionMissRate: Double
        get() = 1.0 - parameters.correctionPower

    /**
     * One CacheConfig supplies the state for the writer and reader factories, the hash-bucket
     * sorter and the final external sorter.
     */
    private val cacheConfig = CacheConfig()
    private val cacheStore = cacheConfig.state
    /**
     * Every writer made by this factory writes ITags records to one path and is finished by
     * putting null, which each caller below does inside an AutoCloseable.
     */
    private val tagCache: RecordWriterFactory<ITags> = RecordWriterFactory(
        cacheSize,
        cacheConfig.outputState(),
        10_000,
        BlockCompressors.defaultCompressor()
    )
    /**
     * Reads ITags files back in chunks of chunkSize records.
     */
    private val tagFactory: RecordReaderFactory<ITags> = RecordReaderFactory(
        ITags::class.java, chunkSize,
        cacheConfig.inputState()
    )
    /**
     * Lets feedTags proceed only once; compareAndSet admits a single caller even under concurrent
     * calls.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Temporary space for the hash-bucket sorter used by sortByTags.
     */
    private val presortLayout: CloseAction = layout.child(".presort")

    /**
     * Scratch file for the external sort in writeFinal.
     */
    private val finalSortFile: Path = layout.resolve(".tags-final-sort")

    /* final binary file storing tags sorted by record index */
    private val finalFile: Path = layout.resolve(".tags-final")

    /**
     * Holds -1 until the feed's end marker arrives, then the number of records fed.
     */
    @Volatile
    private var inputCount: Long = -1
    /**
     * Holds -1 until writeFinal completes; writeFinal refuses to run once it is set.
     */
    @Volatile
    private var outputCount: Long = -1
    /**
     * The number of records expected in the current step's input. It is set when feeding ends and
     * reset at the end of each step to the number of records that step wrote. Input ports and
     * writeFinal use it as their count limit.
     */
    @Volatile
    private var presortCount : Long = -1
    /**
     * Maps each sequence key required by the post filter to its position in
     * ITags.qualitySequences; extractorsFactory reads it.
     */
    private var tagIndexes: Map<String, Int>? = null
    /**
     * Average serialized record size measured by the last hash-bucket sort, null before the first
     * one; it decides in-memory sorting and the final sort block size.
     */
    private var blockSize: Long? = null

    /**
     * Set only by finish; report fails until then.
     */
    private var finalReport: TagCorrectionReport? = null
    /**
     * Empty when there is no post filter, otherwise taken from the filter's result.
     */
    private var thresholds: Map<CriticalThresholdKey, Double>? = null

    /* expected number of erroneous variants below which no such variant is expected to appear */
    private val errorThreshold: Double by lazy {
        // The root solves 1 - e^(-x) = correctionPower, so errorThreshold = -ln(1 -
        // correctionPower); a correctionPower of 0.001 gives about 0.0010005. If that root is not
        // inside [1e-6, 1], the end values share a sign and the Brent solver throws.
        val solver = BrentSolver(1e-6)
        // Up to 1000 evaluations on the interval [1e-6, 1.0] with absolute accuracy 1e-6.
        solver.solve(1000,
            { given -> 1.0 - poissonDistribution(given).cumulativeProbability(0) - parameters.correctionPower },
            1e-6,
            1.0
        )
    }

    /**
     * Per-base substitution probability: background rate plus the error probability at minQuality,
     * capped at 1; a background of 0.0005 and a quality probability of 0.001 give 0.0015.
     */
    private val substitutionErrorRate: Double by lazy {
        min(1.0, parameters.backgroundSubstitutionRate + SequenceQuality.probabilityOfErrorFor(parameters.minQuality.toByte()))
    }

    /**
     * Same sum for indels, using the background indel rate.
     */
    private val indelErrorRate: Double by lazy {
        min(1.0, parameters.backgroundIndelRate + SequenceQuality.probabilityOfErrorFor(parameters.minQuality.toByte()))
    }

    /* error rate for each successive error of a tag, one entry per allowed error */
    private val errorPowers: List<Double> = listOf(
        parameters.maxSubstitutions to substitutionErrorRate,
        parameters.maxIndels to indelErrorRate
    ).sortedBy { it.first }
        .asSequence()
        .flatMap { pair -> (1..pair.first).map { pair.second } }
        .take(parameters.maxTotalErrors)
        .toList()

    /**
     * Uses epsilon 0.0001 and at most 1_000_000 iterations, the same settings as createPoisson.
     */
    private fun poissonDistribution(expectedNumberOfErrors: Double): PoissonDistribution =
        PoissonDistribution(
            expectedNumberOfErrors,
            0.0001,
            1_000_000
        )

    /**
     * Receives step reports, corrections and discards; volatile, so a listener set from another
     * thread is seen by the worker.
     */
    @JvmField
    @Volatile
    var listener: TagCorrectionListener? = null

    /**
     * Reads every record from feed, checks that indexes strictly increase, and writes one ITags
     * per record to the first tag file.
     */
    fun <T : Any> feedTags(
        feed: ProgressOutputPort<T>,
        tagValuesExtractor: SequenceExtractorsFactory<T>,
        indexFunction: (T) -> Long = counterFunction(),
        tagsWeightExtractor: (T) -> Double,
        additionalValues: (T) -> Array<TagValue>
    ) {
        val indexes = LinkedHashMap<String, Int>()
        // Builds one extractor per sequence the post filter needs, storing its position; the
        // result is empty when there is no post filter.
        val extractors = parameters.postFilter?.requiredSequences?.mapIndexed { i, key ->
            indexes[key] = i
            tagValuesExtractor.getSequenceExtractor(key)
        } ?: emptyList()
        tagIndexes = indexes
        if (!initialized.compareAndSet(false, true)) {
            throw IllegalStateException("Initializer already created")
        }
        val port = tagInputPort(0)
        val counter = AtomicLong(0)
        // Wraps the first file writer. It counts non-null records, and on the null end marker it
        // forwards the null to finish the file, then publishes the count as presortCount and
        // inputCount.
        val countingPort = object : InputPort<ITags> {
            override fun put(o: ITags?) {
                port.put(o)
                if (o != null) {
                    counter.incrementAndGet()
                    return
                }
                presortCount = counter.get()
                inputCount = counter.get()
            }
        }
        // The end marker is sent both when the feed ends normally and when the loop throws, so the
        // file is finished and the counts are published either way.
        AutoCloseable { countingPort.put(null) }.use {
            // Progress follows the feed while records are read; runPostFilter later undoes this
            // delegation.
            progress.delegate(feed)
            // Starting at Long.MIN_VALUE accepts any first index; indexes 0, 1, 1 fail on the
            // third record.
            var lastIndex = Long.MIN_VALUE
            while (true) {
                val record = feed.take() ?: return
                val index = indexFunction(record)
                if (index <= lastIndex) {
                    throw RuntimeException("Non monotonic record indexing")
                }
                lastIndex = index
                // One TagValue is expected per entry of io.names, matching the index loop below.
                val tags = additionalValues(record)
                for (i in io.names.indices) {
                    // Positions flagged for correction must hold a SequenceQualityTagValue, because
                    // correction casts them.
                    check(!io.correctable[i] || tags[i] is SequenceQualityTagValue)
                }
                // One sequence per post-filter key, in the order recorded in tagIndexes.
                val sequences = extractors.map { it(record) }.toTypedArray()
                countingPort.put(ITags(index, tags, sequences, tagsWeightExtractor(record)))
            }
        }
    }

    /**
     * Step i reads .tags-i and writes .tags-(i+1); feedTags writes .tags-0.
     */
    private fun tagPath(index: Int): Path = layout.resolve(".tags-$index")

    private fun tagOutputPort(index: Int): OutputPort<ITags> =
        tagFactory.createReader(tagPath(index), chunkSize)

    private fun tagInputPort(index: Int): InputPort<ITags> =
        tagCache.createWriter(tagPath(index))

    private fun finalWriter() = tagCache.createWriter(finalFile)!!

    /**
     * Requires a completed feed, because presortCount is set only by the end marker. The order
     * matters: steps, then post filter, then report.
     */
    fun finish() {
        check(presortCount != -1L) { "Not initialized" }
        val stepResults = runCorrectionSteps()
        val postFiltered = runPostFilter()
        progress.finish()

        finalReport = TagCorrectionReport(
            inputCount, outputCount, stepResults, postFiltered
        )
    }

    /**
     * Produces one report per entry of io.names, running the steps strictly in order, each on the
     * previous step's file.
     */
    private fun runCorrectionSteps(): List<TagCorrectionStepReport> =
        io.names.indices.map { index ->
            val stepName = io.names[index]
            // Per-step counters filled by correct and by the write pass, then copied into the step
            // report.
            val stats = com.fentatro.core.sequence.IO(stepName)
            // intermediate steps (and the last one if a post filter follows) write sorted tag files
            val writeIntermediate = index != io.size - 1 || index == io.size - 1 && parameters.postFilter != null
            // Reads this step's file, processes it group by group and writes the result into
            // output.
            val process: (InputPort<ITags>) -> Unit = { output ->
                val tagsPort = tagOutputPort(index)
                val input: OutputPort<ITags> = if (index > 0) {
                    // Later steps read exactly the number of records the previous step wrote and
                    // report that as a progress stage; the wrapper's close closes the underlying
                    // reader.
                    val withProgress = CountingPorts.limit(tagsPort, presortCount)
                        .withProgressStage(progress, "Processing $stepName")
                    object : OutputPort<ITags> {
                        override fun take(): ITags? = withProgress.take()
                        override fun close() = tagsPort.close()
                    }
                } else {
                    tagsPort
                }
                input.use { records ->
                    (if (io.correctable[index]) tagOutputPort(index) else null).use { secondPass ->
                        var written = 0L
                        // Consecutive records with equal tags 0 until index form a group; the
                        // assertion below expects step 0 to see a single group holding every
                        // record.
                        val groups = PortGrouping.groupBy(records) { tags: ITags -> tags.createKey(0, index) }
                        while (true) {
                            val group = groups.take()
                            if (group == null) {
                                // The number of records this step wrote becomes the expected input
                                // count for the next step and the final sort.
                                presortCount = written
                                break
                            }
                            stats.firstCount += 1
                            // Detailed stages are shown only for step 0, whose single group is the
                            // whole file; later steps report through the input's progress wrapper.
                            val stage = if (index == 0) progress else null
                            val whitelist = io.whitelists[index]
                            val processed: OutputPort<ITags> = if (io.correctable[index]) {
                                val corrections = correct(
                                    SimpleProcessorWrapper(group, Processor { tags: ITags ->
                                        (tags.tags[index] as SequenceQualityTagValue).data
                                    }),
                                    stats,
                                    stage,
                                    stepName,
                                    if (index == 0) presortCount else -1L,
                                    index,
                                    whitelist
                                )
                                assert(index != 0 || group.count == presortCount)
                                // Counts distinct correction targets.
                                stats.twelfthCount += corrections.values.toSet().size
                                // Takes exactly group.count records from the second reader. Each
                                // record whose sequence has an entry in corrections gets the
                                // corrected value; records without one, discarded or rejected by
                                // the whitelist, are dropped by mapNotNull.
                                CountingPorts.limit(
                                    AbstractPresetBundleRaw.limit(secondPass!!, group.count)
                                        .withProgressStage(stage, "Applying correction, sorting & filtering $stepName")
                                        .mapNotNull { tags: ITags ->
                                            corrections[(tags.tags[index] as SequenceQualityTagValue).data.sequence]?.let { corrected ->
                                                stats.thirteenthCount += 1
                                                // Replaces the tag in place on the re-read record.
                                                tags.tags[index] = SequenceQualityTagValue(corrected)
                                                tags
                                            }
                                        },
                                    group.count
                                )
                            } else if (whitelist != null) {
                                // Without correction, a whitelist alone keeps the records whose
                                // sequence it contains.
                                group.filter(Filter { tags: ITags ->
                                    whitelist.contains((tags.tags[index] as SequenceQualityTagValue).data.sequence)
                                })
                            } else {
                                group
                            }
                            if (writeIntermediate) {
                                // Sorting by one more tag level lets the next step group by it.
                                val sorted = sortByTags(processed, index)
                                sorted.withProgressStage(stage, "Writing $stepName").use { sortedPort ->
                                    var lastKey: Any? = null
                                    var uniqueCount = 0L
                                    var totalCount = 0L
                                    // Counts tag combinations while writing: after sorting, equal
                                    // keys are adjacent, so keys A, A, B give uniqueCount 2 and
                                    // totalCount 3.
                                    SimpleProcessorWrapper(sortedPort, Processor { tags: ITags ->
                                        totalCount += 1
                                        val key = tags.createKey(0, index + 1)
                                        if (key != lastKey) {
                                            uniqueCount += 1
                                            lastKey = key
                                        }
                                        tags
                                    }).drainToNoClose(output)
                                    // For correctable steps, correct has already filled these
                                    // counters.
                                    if (!io.correctable[index]) {
                                        stats.secondCount += uniqueCount
                                        stats.thirdCount += totalCount
                                        stats.twelfthCount += uniqueCount
                                        stats.thirteenthCount += totalCount
                                    }
                                }
                                written += sorted.count
                                continue
                            }
                            // Without an intermediate file, records go unsorted to writeFinal,
                            // which sorts them by position.
                            processed.drainToNoClose(output)
                        }
                    }
                }
            }
            if (writeIntermediate) {
                val port = tagInputPort(index + 1)
                // The end marker finishes the next step's file even when processing throws.
                AutoCloseable { port.put(null) }.use {
                    process(port)
                }
            } else {
                // the last step feeds the final sorting directly
                val buffer = Buffer<ITags>(1024)
                val port = buffer.createInputPort()!!
                var failure: Throwable? = null
                // Any failure in writeFinal is saved here and rethrown after join.
                val thread = Thread {
                    try {
                        writeFinal(buffer)
                    } catch (t: Throwable) {
                        failure = t
                        // keeps the producer from blocking on a full buffer
                        while (buffer.take() != null) {
                        }
                    }
                }
                thread.start()
                try {
                    process(port)
                    assert(thread.isAlive)
                } finally {
                    // The end marker lets writeFinal's input end, so the thread can finish before
                    // join, whether processing succeeded or not.
                    port.put(null)
                    thread.join()
                }
                failure?.let { throw it }
                assert(outputCount != -1L)
            }
            // Counter meaning as set above: first = groups, second/third = distinct
            // sequences/records, fourth/fifth = high-quality variants/records, sixth/seventh =
            // corrected variants/records, eighth/ninth = discarded variants/records, tenth = chain
            // redirections, eleventh = non-whitelisted removals, twelfth/thirteenth = distinct
            // targets/kept records.
            val stepReport = TagCorrectionStepReport(
                stats.tagName, stats.firstCount, stats.secondCount, stats.thirdCount, stats.fourthCount, stats.fifthCount, stats.sixthCount,
                stats.seventhCount, stats.eighthCount, stats.ninthCount, stats.tenthCount, stats.eleventhCount, stats.twelfthCount, stats.thirteenthCount,
                io.correctable[index]
            )
            listener?.stepFinished(index, stepReport)
            stepReport
        }

    /**
     * With a post filter, the last step has written .tags-<io.size>, which serves as the filter's
     * input.
     */
    private fun runPostFilter(): KeyedFilterReport? {
        if (parameters.postFilter == null) {
            thresholds = emptyMap()
            return null
        }
        val tip = tagOutputPortFactory(io.size)
        // Filter temporary files go under .flt. The grouping maps requested tag names to sort
        // levels, and the extractors read the post-filter sequences stored at feed time.
        val setup = KeyedFilterContext(
            layout.child(".flt"),
            TagStreamGrouping(), extractorsFactory()
        )
        progress.stage = "Filtering"
        // Stops following the feed's progress and sets the progress value to NaN while filtering
        // runs.
        progress.unDelegate()
        progress.progress = Double.NaN
        val filteredPort = parameters.postFilter.filter(setup, tip)
        progress.stage = "Writing result"
        // The filtered records are sorted back by position into the final file.
        writeFinal(filteredPort.createPort())
        this.thresholds = filteredPort.criticalThresholds
        return filteredPort.getReport()
    }

    /**
     * Each createPort call opens a new reader on the file; close does nothing.
     */
    private fun tagOutputPortFactory(index: Int) =
        object : OutputPortFactory<ITags> {
            override fun createPort(): OutputPort<ITags> = tagOutputPort(index)
            override fun close() {
            }
        }


    /**
     * Resolves each key to the position recorded by feedTags; a key not recorded there fails
     * through !!.
     */
    private fun extractorsFactory() =
        object : SequenceExtractorsFactory<ITags> {
            private val indexes = tagIndexes!!
            override fun getSequenceExtractor(seqKey: String): SequenceExtractor<ITags> {
                val seqIndex = indexes[seqKey]!!
                return { it.qualitySequences[seqIndex] }
            }
        }

    /**
     * Sorts records by position with an external sort and writes them to finalFile, then records
     * how many went in.
     */
    private fun writeFinal(port : OutputPort<ITags>) {
        check(outputCount == -1L) { "Final result already created" }
        val counted = CountingPorts.limit(port, presortCount)
        ExternalSorter.sort(
            counted.withProgressStage(progress, "Final sorting"),
            Comparator.comparingLong<ITags> { it.position },
            computeSortBlockSize(),
            ITags::class.java,
            cacheStore,
            finalSortFile.toFile()
        ).use { sorted ->
            val written = CountingPorts.limit(sorted, presortCount)
            val writer = finalWriter()
            AutoCloseable { writer.put(null) }.use {
                written.withProgressStage(progress, "Writing correction result").drainToNoClose(writer)
            }
            // Every record taken in must also come out of the sort.
            assert(written.count == counted.count)
        }
        this.outputCount = counted.count
    }

    /**
     * Counts tag variants of one group, merges erroneous variants into abundant ones and returns
     * the mapping from each retained sequence to its corrected value.
     */
    private fun correct(
        port: OutputPort<NSequenceWithQuality>,
        stats: com.fentatro.core.sequence.IO,
        stage: ProgressAndStage?,
        name: String,
        expectedCount: Long,
        index: Int,
        whitelist: TagWhitelist?
    ): Map<NucleotideSequence, NSequenceWithQuality> {
        // Insertion order follows first occurrence, which keeps the later iteration order
        // deterministic.
        val counts = LinkedHashMap<NucleotideSequence, SequenceCounts>()
        val countingProgress = stage?.startStage("Counting $name", expectedCount)
        while (true) {
            val tag = port.take() ?: break
            // Each distinct sequence collects its read count, a per-position maximum quality and a
            // merged quality.
            val tagCounts = counts.computeIfAbsent(tag.sequence) { SequenceCounts(tag.size()) }
            tagCounts.count += 1
            tagCounts.qualityAccumulator.accumulate(tag.quality)
            tagCounts.qualityMerger.add(tag.quality)
            stats.thirdCount += 1
            if (tagCounts.count == 1L) {
                stats.secondCount += 1
            }
            countingProgress?.next()
        }

        // Every sequence starts mapped to itself with its accumulated quality; an identity entry
        // means the value is kept unchanged.
        var corrections: MutableMap<NucleotideSequence, NSequenceWithQuality> =
            counts.entries.associateTo(LinkedHashMap()) { (sequence, tagCounts) ->
                sequence to NSequenceWithQuality(sequence, tagCounts.qualityAccumulator.quality)
            }
        val good = ArrayList<TagCandidate>()
        val bad = ArrayList<TagCandidate>()
        val candidates = counts.entries.map { (sequence, tagCounts) ->
            TagCandidate(
                maskWildcards(sequence, tagCounts.qualityAccumulator.quality),
                tagCounts.qualityMerger.result(),
                tagCounts.count
            )
        }
        for (candidate in candidates) {
            // The read's quality is the accumulated quality with wildcard positions masked to
            // zero, so a sequence with a wildcard is low quality whenever minQuality is above
            // zero.
            if (candidate.read.quality.minValue() >= parameters.minQuality) {
                good += candidate
                stats.fourthCount += 1
                stats.fifthCount += candidate.number
                continue
            }
            candidate.paired = false
            bad += candidate
        }

        // The tree starts with only the low-quality variants. High-quality ones are added one by
        // one after their own search, so they never match themselves but can be absorbed by
        // later, more abundant candidates.
        val tree = TagSequenceTree<TagCandidate>(NucleotideSequence.ALPHABET)
        for (candidate in bad) {
            tree.put(candidate.read.sequence, candidate)
        }
        val correctingProgress = stage?.startStage("Correcting $name", good.size.toLong())
        // Least abundant variants search first, so each is already in the tree when the more
        // abundant variants search.
        good.sortBy { it.number }
        for (candidate in good) {
            // Rare candidates can get zero allowed errors; they are put in the tree without
            // searching.
            val maxErrors = computeMaxErrors(candidate)
            if (maxErrors.substitutions == 0 && maxErrors.indels == 0 || maxErrors.total == 0) {
                tree.put(candidate.read.sequence, candidate)
                continue
            }
            // maxErrors.indels fills two positions of the search parameters.
            val neighbours = tree.search(
                candidate.read.sequence,
                TreeSearchParameters(maxErrors.substitutions, maxErrors.indels, maxErrors.indels, maxErrors.total),
                null
            )
            while (true) {
                val neighbour = neighbours.next()
                if (neighbour == null) {
                    // The candidate enters the tree only after its own search, where later
                    // candidates, which are no less abundant, can reach it.
                    tree.put(candidate.read.sequence, candidate)
                    correctingProgress?.next()
                    break
                }
                // Only neighbours with no more reads than the candidate can be merged into it.
                if (neighbour.number <= candidate.number) {
                    // expected number of reads of the neighbour produced by errors from the candidate
                    var expected = candidate.number.toDouble()
                    val mutations = neighbours.currentMutations().invert()
                    val codes = (0 until mutations.size()).map { mutations.getMutation(it) }
                    for (mutation in codes) {
                        expected *= SequenceQuality.probabilityOfErrorFor(AbstractPresetBundleRaw.Helpers.qualityAtMutation(neighbour.qualities, mutation)) +
                                if (MutationUtil.isSubstitution(mutation)) parameters.backgroundSubstitutionRate
                                else parameters.backgroundIndelRate
                    }
                    // A neighbour is merged only when the expectation is not below errorThreshold
                    // and, with that expectation as the mean, the Poisson probability of at most
                    // neighbour.number reads is below correctionMissRate.
                    if (!(expected < errorThreshold) &&
                        poissonDistribution(expected).cumulativeProbability(neighbour.number.toInt()) < correctionMissRate
                    ) {
                        // Removing the neighbour from the tree keeps later candidates from
                        // claiming it again. It maps to the candidate's own read, and the chain
                        // loop below resolves it if the candidate is corrected later.
                        tree.remove(neighbour.read.sequence)
                        corrections[neighbour.read.sequence] = candidate.read
                        stats.sixthCount += 1
                        stats.seventhCount += neighbour.number
                        listener?.onCorrect(index, neighbour, candidate)
                    }
                }
            }
        }

        val discardingProgress = stage?.startStage("Removing secondary tags for $name", bad.size.toLong())
        // A low-quality variant that still maps to itself was never merged into a high-quality
        // one, so its entry is removed and its records are dropped in the second pass.
        for (candidate in bad) {
            val sequence = candidate.read.sequence
            if (corrections[sequence]?.sequence == sequence) {
                corrections.remove(sequence)
                stats.eighthCount += 1
                stats.ninthCount += candidate.number
                listener?.onDiscard(index, candidate)
            }
            discardingProgress?.next()
        }

        // follow chains of corrections until every sequence points to its final target
        var iteration = 0
        var changed: Boolean
        do {
            val recursionProgress = stage?.startStage(
                "Applying #${++iteration} recursive correction for $name",
                corrections.size.toLong()
            )
            changed = false
            val updated = LinkedHashMap<NucleotideSequence, NSequenceWithQuality>()
            for ((sequence, target) in corrections) {
                if (sequence == target.sequence) {
                    updated[sequence] = target
                    continue
                }
                // Looks up where the target itself maps; with A→B and B→C, the first pass gives
                // A→C and the second pass changes nothing, ending the loop.
                val next = corrections[target.sequence]
                if (next != target) {
                    changed = true
                    updated[sequence] = next!!
                    stats.tenthCount += 1
                } else {
                    updated[sequence] = target
                }
                recursionProgress?.next()
            }
            corrections = updated
        } while (changed)

        // The whitelist is applied to final targets; entries pointing outside it are removed, so
        // their records are dropped.
        if (whitelist != null) {
            val filtered = LinkedHashMap<NucleotideSequence, NSequenceWithQuality>()
            for ((sequence, target) in corrections) {
                if (whitelist.contains(target.sequence)) {
                    filtered[sequence] = target
                    continue
                }
                stats.eleventhCount += 1
            }
            corrections = filtered
        }
        return corrections
    }

    /* sorts records by the tags up to the given level, in memory if the estimated size allows */
    private fun sortByTags(port: OutputPort<ITags>, index: Int): LimitedCountingPort<ITags> {
        val comparator = Comparator.naturalOrder<ITagsKey>()
        // Keys cover tags 0 through index. The hash spreads records over buckets, and the
        // comparator orders them within a bucket.
        val property = object : HashedProperty<ITags, ITagsKey>() {
            private val propertyComparator: Comparator<ITagsKey> = comparator

            override fun hashCode(entity: ITags): Int = entity.createKey(0, index + 1).hashCode()

            override fun getPropertyComparator(): Comparator<ITagsKey> = propertyComparator

            override fun property(entity: ITags): ITagsKey = entity.createKey(0, index + 1)
        }
        // Blocks are held in memory only when the expected size is known and a block size has been
        // measured. The first call therefore always uses the hash-bucket sorter. With 1,000,000
        // records of 200 bytes, 1,000,000 × 216 = 216,000,000 is below a 2,000,000,000 budget.
        if (port is CountingOutputPort<ITags> && blockSize != null) {
            val size = port.expectedSize()
            if (size * (blockSize!! + 16L) < memoryBudget) {
                return CountingPorts.fromCollection(port.it.sortedWith(property.sortingComparator()))
            }
        }
        // The starting size estimate is the measured block size, or 2048 when none exists, but
        // never less than 100.
        val sorter = HashBucketSorter(
            ITags::class.java,
            ToIntFunction<ITags> { property.hashCode(it) },
            property.entityComparator(),
            4,
            presortLayout,
            chunkSize,
            cacheSize,
            cacheConfig.outputState(),
            cacheConfig.inputState(),
            memoryBudget,
            max(blockSize ?: 2048L, 100L)
        )
        val sorted = sorter.sort(port)
        check(sorter.averageObjectSize.get() != -1L) { "Not yet initialized." }
        // The measured average size guides later sorts and the final block size.
        blockSize = sorter.averageObjectSize.get()
        return sorted
    }

    /**
     * Gives more allowed errors to more abundant candidates. A candidate whose count times the
     * rate already falls below errorThreshold at i = 0 gets limit 0 and is not searched.
     */
    private fun computeMaxErrors(u: TagCandidate): MaxErrors {
        var sError : Double = u.number.toDouble()
        var iError : Double = u.number.toDouble()
        var tError : Double = u.number.toDouble()
        var maxSubstitutions: Int = parameters.maxSubstitutions
        var maxIndels: Int = parameters.maxIndels
        var maxTotalErrors: Int = parameters.maxTotalErrors
        val maxErrors = min(
            max(parameters.maxSubstitutions, parameters.maxIndels),
            parameters.maxTotalErrors
        )
        // The loop bound never exceeds the length of errorPowers, which is min(maxSubstitutions +
        // maxIndels, maxTotalErrors). Each limit is cut to i once count × rate^(i+1) drops below
        // errorThreshold. For example, 1000 reads, rate 0.01 and threshold 0.002 give 10, 0.1 and
        // then 0.001 at i = 2, so the limit becomes 2.
        for (i in 0 until maxErrors) {
            sError *= substitutionErrorRate
            iError *= indelErrorRate
            tError *= errorPowers[i]
            if (sError < errorThreshold) {
                maxSubstitutions = min(maxSubstitutions, i)
            }
            if (iError < errorThreshold) {
                maxIndels = min(maxIndels, i)
            }
            if (tError < errorThreshold) {
                maxTotalErrors = min(maxTotalErrors, i)
            }
        }
        return MaxErrors(maxSubstitutions, maxIndels, maxTotalErrors)
    }

    /**
     * Records per sort block: the budget divided by the average record size, capped at 1_000_000;
     * 2,000,000,000 / 2048 gives 976,562.
     */
    private fun computeSortBlockSize() : Int =
        min(Math.toIntExact(memoryBudget / (blockSize ?: 2048L)), 1_000_000)

    /**
     * Fails with a NullPointerException until finish has run.
     */
    val report: TagCorrectionReport get() = finalReport!!

    /**
     * Available once finish has run runPostFilter.
     */
    val criticalThresholds: Map<CriticalThresholdKey, Double> get() = thresholds!!

    /**
     * Maps the tag names the filter requests onto consecutive sort levels starting at offset, and
     * returns a grouping that continues at the next level.
     */
    private inner class TagStreamGrouping private constructor(private val offset: Int) : StreamGrouping<ITags> {
        constructor() : this(0)

        override fun getKeyExtractor(tagNames: List<String>): Pair<KeyExtractor<ITags>, StreamGrouping<ITags>> {
            val fullyExpanded = mutableListOf<String>()
            for (name in tagNames) {
                // A lowercase group name expands to its list of tag names; any other name stands
                // for itself.
                val nm = io.groups[name.lowercase()] ?: listOf(name)
                fullyExpanded += nm
            }
            // Requested names must follow io.names in order from offset, because records are
            // sorted in that order; with names A, B, C, a first request for B fails because the
            // next level is A.
            fullyExpanded.forEachIndexed { index, name ->
                val level = index + offset
                if (level >= io.names.size) {
                    throw IllegalArgumentException("Insufficient sorting depth. Not sorted by: $name")
                }
                if (io.names[level] != name) {
                    throw IllegalArgumentException("Unexpected filter tag request. Requested $name but next level is ${io.names[level]}.")
                }
            }
            val size = fullyExpanded.size
            val extractor = object : KeyExtractor<ITags> {
                override fun getClazz(): Class<ITagsKey> = ITagsKey::class.java
                override fun get(record: ITags): ITagsKey = record.createKey(offset, size)
            }
            return Pair(extractor, TagStreamGrouping(offset + fullyExpanded.size))
        }

    }

    /**
     * Merges the final tags with records read in the same index order as when they were fed; the
     * default counter numbers records 0, 1, 2, …, matching feedTags' default.
     */
    fun <T : Any> joinRecords(
        input: ProgressOutputPort<T>,
        indexFunction: (T) -> Long = counterFunction(),
        mergeFunction: (T, Array<TagValue>) -> T
    ): ProgressOutputPort<T> {
        val tagPort = tagFactory.createReader(finalFile, chunkSize)
        return ProgressPorts.withProgress(TagJoinPort(tagPort, input, indexFunction, mergeFunction), input)
    }

    companion object {
        /** The Poisson distribution with [mean], with the precision the correction uses. */
        @JvmStatic
        fun createPoisson(mean: Double): PoissonDistribution = PoissonDistribution(mean, 0.0001, 1_000_000)

        /**
         * Each call starts a new counter at 0 that ignores the record.
         */
        @JvmStatic fun <T> counterFunction(): (T) -> Long {
            val counter = AtomicLong(0)
            return { counter.getAndIncrement() }
        }

        /* sets zero quality for wildcard positions */
        @JvmStatic fun maskWildcards(
            seq: NucleotideSequence,
            qual: SequenceQuality
        ): NSequenceWithQuality {
            // Returns the input as it is when no wildcard position has a positive quality.
            if ((0 until seq.size()).none {
                    NucleotideSequence.ALPHABET.isWildcard(seq.codeAt(it)) &&
                            qual.value(it) > 0
                }) return NSequenceWithQuality(seq, qual)
            val builder = QualityBuilder().append(qual)
            for (i in 0 until seq.size()) {
                if (NucleotideSequence.ALPHABET.isWildcard(seq.codeAt(i))) {
                    builder.mask(i)
                }
            }
            return NSequenceWithQuality(seq, builder.build())
        }

        data class MaxErrors(val substitutions: Int, val indels: Int, val total: Int)

        /**
         * Per-sequence tally: read count, per-position maximum quality and merged quality, each
         * sized to the sequence length.
         */
        class SequenceCounts(length: Int) {
            var count: Long = 0
            val qualityAccumulator: QualityAccumulator = MaxQualityAccumulator(length)
            val qualityMerger = QualityMerger(length)
        }
    }

}
