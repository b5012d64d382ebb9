package com.fentatro.mitool.refinement.gfilter

import cc.redberry.pipe.InputPort
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import java.util.concurrent.atomic.AtomicLong

/** Chooses a threshold from the histogram of values; chosen in JSON by its type name. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(TopNOp::class),
    JsonSubTypes.Type(MinimalRecursiveShareOp::class),
    JsonSubTypes.Type(Otsu1Op::class),
    JsonSubTypes.Type(LowestThreshold::class)
)
interface HistPartitioner {
    /** The threshold for [hist] (records sorted by value); null if none can be chosen. */
    fun partition(hist: List<RawDoubleHistRecord>): HistThreshold?
}

/**
 * An operator on one metric that first collects the values of all groups (one pass), chooses a
 * threshold from their histogram ([histTransformer] applied first) and then accepts the [accept]
 * half; NaN values are accepted if [acceptNaN].
 */
abstract class HistGroupFilterOperator(
    private val histTransformer: HistTransformer? = null
) : GroupFilterOperator, HistPartitioner {
    abstract val acceptNaN: Boolean

    abstract val accept: HistHalf

    /** Whether the threshold is reported as the lowest accepted value (a critical threshold). */
    @get:JsonIgnore
    abstract val exposeLowerThreshold: Boolean

    override val arity: Int
        get() = 1

    abstract fun calculateThreshold(hist: List<RawDoubleHistRecord>): HistThreshold?

    final override fun partition(hist: List<RawDoubleHistRecord>): HistThreshold? =
        calculateThreshold(histTransformer?.transform(hist) ?: hist)

    /** The report of a run that chose [threshold] from [hist]. */
    protected open fun report(threshold: HistThreshold, hist: List<RawDoubleHistRecord>): KeyedFilterReport =
        HistOpReport(threshold.value)

    override fun createOperator(ctx: KeyedFilterContext<*>): GroupFilterOperatorInstance =
        object : GroupFilterOperatorInstance {
            private val hist = RawDoubleHist()

            @Volatile
            private var threshold: HistThreshold? = null

            @Volatile
            private var report: KeyedFilterReport? = null

            override fun initializer(): InputPort<DoubleArray>? =
                if (threshold != null) null
                else InputPort { values ->
                    if (values != null) {
                        synchronized(hist) { hist.add(values[0]) }
                    } else {
                        val records = hist.records
                        val chosen = partition(records) ?: HistThreshold.ALL_HIGH
                        report = report(chosen, records)
                        threshold = chosen
                    }
                }

            override fun createPredicate(): GroupFilterOperatorPredicate {
                val t = checkNotNull(threshold) { "Operator is not initialized." }
                val highAtValue = AtomicLong()
                return GroupFilterOperatorPredicate { values ->
                    val x = values[0]
                    if (x.isNaN()) acceptNaN
                    else {
                        val high = x > t.value || (x == t.value && highAtValue.getAndIncrement() < t.highAtValue)
                        if (accept == HistHalf.High) high else !high
                    }
                }
            }

            override val criticalThresholdLower: Double?
                get() = if (exposeLowerThreshold) threshold?.value else null

            override val operatorReport: KeyedFilterReport
                get() = checkNotNull(report) { "Operator is not initialized." }

            override fun close() {}
        }
}

/** Chooses a threshold from the thresholds of the nested [operators] (see [groupOp]). */
abstract class GroupPartitionerOperator : HistGroupFilterOperator() {
    abstract val operators: List<HistPartitioner>

    abstract fun groupOp(thresholds: List<HistThreshold>): HistThreshold

    override fun calculateThreshold(hist: List<RawDoubleHistRecord>): HistThreshold =
        groupOp(operators.map { it.partition(hist) ?: HistThreshold.ALL_HIGH })

    override fun report(threshold: HistThreshold, hist: List<RawDoubleHistRecord>): KeyedFilterReport =
        MultiHistOpReport(threshold.value, operators.map { (it.partition(hist) ?: HistThreshold.ALL_HIGH).value })
}
