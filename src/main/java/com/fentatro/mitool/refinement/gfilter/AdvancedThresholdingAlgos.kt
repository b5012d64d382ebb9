/*
 * Scores every split index of a histogram under several thresholding criteria.
 * calculatePartialSums builds running sums from both ends. PartialSums.map feeds each index
 * through one reused PartialSumsEntry, and each AlgoOnPartialSums turns that entry into a score.
 * argmax picks the best finite score, while meanIdx and triClassFilter narrow the range for
 * tri-class refinement.
 */
package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import kotlin.math.ln
import kotlin.math.max

object AdvancedThresholdingAlgos {
    private const val MIN_VALUE = 1e-30

    /**
     * Applied before ln of ratios and fractions, so zero or negative input gives ln(1e-30) ≈ -69
     * instead of -Infinity or NaN.
     */
    private fun clip(value: Double): Double = max(value, MIN_VALUE)

    /**
     * wT, ipT and ipsT are totals over all bins and stay fixed. The suffixed fields are
     * overwritten for each index.
     */
    class PartialSumsEntry(
        // suffix 0: bins below the threshold index
        // suffix 1: the threshold bin and above

        // sum of weights
        val wT: Double,

        // sum of x * y
        val ipT: Double,

        // sum of x^2 * y
        val ipsT: Double) {

        var w0 = Double.NaN
        var w1 = Double.NaN

        var ip0 = Double.NaN
        var ip1 = Double.NaN

        var ips0 = Double.NaN
        var ips1 = Double.NaN

        // p0 = w0 / (w0 + w1)
        var p0 = Double.NaN

        // p1 = w1 / (w0 + w1)
        var p1 = Double.NaN

        // mu0 = sum([x * y]) / sum([y]) | [0..threshold)
        var mu0 = Double.NaN

        // mu1 = sum([x * y]) / sum([y]) | [threshold..+inf)
        var mu1 = Double.NaN

        // d0 = sum(x^2 * y) - (sum(x * y)^2 / sum(y)) | [0..threshold)
        var d0 = Double.NaN

        // d1 = sum(x^2 * y) - (sum(x * y)^2 / sum(y)) | [threshold..+inf)
        var d1 = Double.NaN

        // Call only after all six sums are set. Example: bins (x=1, y=1) and (x=3, y=1) split at
        // index 1 give p0 = p1 = 0.5, mu0 = 1, mu1 = 3 and d0 = d1 = 0.
        fun recalculate() {
            p0 = w0 / (w0 + w1)
            p1 = w1 / (w0 + w1)
            mu0 = ip0 / w0
            mu1 = ip1 / w1
            d0 = ips0 - w0 * mu0 * mu0
            d1 = ips1 - w1 * mu1 * mu1
        }
    }

    class PartialSums(
        val w0: DoubleArray,
        val w1: DoubleArray,
        val ip0: DoubleArray,
        val ip1: DoubleArray,
        val ips0: DoubleArray,
        val ips1: DoubleArray
    ) {
        init {
            require(w1.size == w0.size)
            require(ip0.size == w0.size)
            require(ip1.size == w0.size)
            require(ips0.size == w0.size)
            require(ips1.size == w0.size)
        }

        val size: Int = w0.size
        val indices = w0.indices

        /**
         * One entry is reused for all indices, so f must not keep it. The totals come from index 0
         * of the suffix-1 arrays, which span every bin; empty arrays make that read throw.
         */
        inline fun map(f: (PartialSumsEntry) -> Double): DoubleArray {
            val array = DoubleArray(size)

            val entry = PartialSumsEntry(w1[0], ip1[0], ips1[0])

            for (idx in indices) {
                entry.w0 = w0[idx]
                entry.w1 = w1[idx]
                entry.ip0 = ip0[idx]
                entry.ip1 = ip1[idx]
                entry.ips0 = ips0[idx]
                entry.ips1 = ips1[idx]
                entry.recalculate()

                array[idx] = f(entry)
            }

            return array
        }
    }

    /**
     * Index i splits bins [0, i) from [i, size), so the upper class is never empty. Example:
     * weights 2, 3, 5 give sum0 = [1e-30, 2, 5] and sumy1 = [10, 8, 5]. An empty list throws.
     */
    private fun calculatePartialSums(
        xy: List<XY>
    ): PartialSums {
        val size = xy.size
        val sizeMinus1 = size - 1

        // arrays with suffix 0 accumulate bins [0, i) going forward,
        // arrays with suffix 1 accumulate bins [i, size) going backward

        val sum0 = DoubleArray(size)
        val sumy1 = DoubleArray(size)
        val sumxy0 = DoubleArray(size)
        val sumxy1 = DoubleArray(size)
        val sumxyy0 = DoubleArray(size)
        val sumxyy1 = DoubleArray(size)

        // non-zero initial weight keeps the empty lower class from dividing by zero
        sum0[0] = 1e-30
        sumxy0[0] = 0.0
        sumxyy0[0] = 0.0
        for (i in 1..sizeMinus1) {
            sum0[i] = sum0[i - 1] + xy[i - 1].y
            sumxy0[i] = sumxy0[i - 1] + xy[i - 1].xyProduct
            sumxyy0[i] = sumxyy0[i - 1] + xy[i - 1].xyyProduct
        }

        sumy1[sizeMinus1] = xy[sizeMinus1].y
        sumxy1[sizeMinus1] = xy[sizeMinus1].xyProduct
        sumxyy1[sizeMinus1] = xy[sizeMinus1].xyyProduct
        for (i in sizeMinus1 - 1 downTo 0) {
            sumy1[i] = xy[i].y + sumy1[i + 1]
            sumxy1[i] = xy[i].xyProduct + sumxy1[i + 1]
            sumxyy1[i] = xy[i].xyyProduct + sumxyy1[i + 1]
        }

        return PartialSums(
            sum0,
            sumy1,
            sumxy0,
            sumxy1,
            sumxyy0,
            sumxyy1
        )
    }

    @JsonTypeName("wprctile")
    data class WPrctile(
        @JsonProperty("omega")
        val omega: Double = .5
    ) : AlgoOnPartialSums() {
        init {
            require(omega in 0.0 .. 1.0) { "omega must be between 0 and 1 (inclusive)" }
        }

        /**
         * Maximizing omega·ln p0 + (1 - omega)·ln p1 favours p0 closest to omega, so omega = 0.3
         * puts about 30% of the weight below the threshold.
         */
        override fun f(entry: PartialSumsEntry): Double {
            val omega1 = 1.0 - omega

            @Suppress("LocalVariableName")
            val ENT = -omega * ln(clip(entry.p0)) - omega1 * ln(clip(entry.p1))

            return -ENT
        }
    }

    @JsonTypeName("otsue")
    object OtsuEAlgo : AlgoOnPartialSums() {
        /**
         * wT·ipsT - ipT² is the same at every index, so the smallest combined scatter d0 + d1
         * wins.
         */
        override fun f(entry: PartialSumsEntry): Double {
            return entry.wT * entry.ipsT - entry.ipT * entry.ipT - entry.wT * (entry.d0 + entry.d1)
        }

        override fun toString(): String = "OtsuE"
    }

    @JsonTypeName("otsu")
    object OtsuAlgo : AlgoOnPartialSums() {
        /**
         * With the two-bin example above: 1 · 1 · (1 - 3)² = 4.
         */
        override fun f(entry: PartialSumsEntry): Double {
            val dMu = entry.mu0 - entry.mu1

            return entry.w0 * entry.w1 * dMu * dMu
        }

        override fun toString(): String = "Otsu"
    }

    @JsonTypeName("met")
    object METAlgo : AlgoOnPartialSums() {
        /**
         * Negation makes argmax pick the smallest ENT. A zero-weight upper class makes the score
         * non-finite, and argmax skips it.
         */
        override fun f(entry: PartialSumsEntry): Double {
            @Suppress("LocalVariableName")
            val ENT = (entry.w0 * ln(clip(entry.d0 / entry.w0))
                    + entry.w1 * ln(clip(entry.d1 / entry.w1))
                    - 2 * entry.w0 * ln(entry.w0)
                    - 2 * entry.w1 * ln(entry.w1))

            return -(1 + ENT)
        }

        override fun toString(): String = "MET"
    }

    @JsonTypeName("ght")
    data class GHT(
        @JsonProperty("nu")
        val nu: Double,
        @JsonProperty("tau")
        val tau: Double,
        @JsonProperty("kappa")
        val kappa: Double,
        @JsonProperty("omega")
        val omega: Double
    ) : AlgoOnPartialSums() {
        init {
            require(nu >= 0.0) { "nu must be >= 0" }
            require(tau >= 0.0) { "tau must be >= 0" }
            require(kappa >= 0.0) { "kappa must be >= 0" }
            require(omega >= 0.0 && omega <= 1.0) { "omega must be between 0 and 1 (inclusive)" }
        }

        /**
         * Each variance estimate blends tau², weighted by p·nu, with the class scatter. With nu =
         * 0 it reduces to d0 / w0 and d1 / w1.
         */
        override fun f(entry: PartialSumsEntry): Double {
            val mu0 = clip((entry.p0 * nu * tau * tau + entry.d0) / (entry.p0 * nu + entry.w0))
            val mu1 = clip((entry.p1 * nu * tau * tau + entry.d1) / (entry.p1 * nu + entry.w1))

            return (
                    -entry.d0 / mu0 - entry.w0 * ln(mu0) + 2 * (entry.w0 + kappa * omega) * ln(entry.w0) +
                    (-entry.d1 / mu1 - entry.w1 * ln(mu1) + 2 * (entry.w1 + kappa * (1.0 - omega)) * ln(entry.w1))
            )
        }
    }

    /**
     * Gives the first index in [from, to) whose x reaches the y-weighted mean there. Example: x =
     * 1, 2, 3 with y = 1, 0, 1 gives mean 2, so index 1. All-zero weights make the mean NaN and
     * throw.
     */
    fun meanIdx(bins: List<XY>, from: Int, to: Int): Int {
        check(to >= from)

        if (to == from || to == from + 1) return from

        var y = 0.0
        var xy1 = 0.0

        for (i in from until to) {
            xy1 += bins[i].xyProduct
            y += bins[i].y
        }

        val mean = xy1 / y

        for (i in from until to) {
            if (bins[i].x >= mean)
                return i
        }

        throw IllegalStateException()
    }

    /**
     * Returns the mean index of each side of the previous threshold, bounding the next search.
     */
    fun triClassFilter(
        bins: List<XY>,
        previousThresholdIdx: Int,
        from: Int,
        to: Int,
    ): Pair<Int, Int> {
        val pos1 = meanIdx(bins, from, previousThresholdIdx)
        val pos3 = meanIdx(bins, previousThresholdIdx, to)

        return Pair(pos1, pos3)
    }

    /**
     * Ties keep the first index. The result is null when values is empty or holds no finite value.
     */
    fun argmax(values: DoubleArray): Int? {
        var maxValue = -1

        for (i in values.indices) {
            val value = values[i]

            if (!value.isFinite()) continue // filter inf / nan

            if (maxValue == -1 || values[maxValue] < value) {
                maxValue = i
            }
        }

        return if (maxValue != -1) maxValue else null
    }

    sealed class AlgoOnPartialSums : AdvancedThresholdingAlgo {
        internal abstract fun f(entry: PartialSumsEntry): Double

        final override fun calculateGoodness(hist: List<XY>): DoubleArray {
            val sums = calculatePartialSums(hist)
            return sums.map { f(it) }
        }
    }
}
