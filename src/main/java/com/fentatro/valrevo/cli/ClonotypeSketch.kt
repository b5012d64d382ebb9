/*
 * Estimates how many distinct clonotypes a stream of alignments contains, using a
 * HyperLogLog-style sketch of 16384 registers. Each add chains a hash over the chosen feature
 * sequences in order, folds in the best gene for each split type, and raises one register to a
 * rank taken from that hash. Register updates use a compare-and-set loop. cardinality turns the
 * registers into a rank histogram and combines two series estimates from it.
 */
package com.fentatro.valrevo.cli

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.valrevo.basictypes.VDJCAlignments
import com.fentatro.search.Hash
import io.lorvivel.core.GeneFeature
import io.lorvivel.core.GeneType
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt

class ClonotypeSketch(
    private val features: List<GeneFeature>,
    private val splitBy: List<GeneType>,
    private val qualityThreshold: Int
) {
    private val sketch = Hash()

    fun add(alignment: VDJCAlignments) {
        add({ alignment.getFeature(it) }, { alignment.getBestGene(it)?.id })
    }

    internal fun add(feature: (GeneFeature) -> NSequenceWithQuality?, bestGene: (GeneType) -> Any?) {
        var fullHash = 0L
        for (f in features) {
            // A missing feature, or a non-empty one whose lowest quality is below the threshold,
            // means the alignment is not counted at all.
            val value = feature(f) ?: return
            if (value.size() > 0 && value.getQuality().minValue() < qualityThreshold) return
            // FNV-1a over the nucleotide codes, seeded with the running hash
            val sequence = value.getSequence()
            // Seeding with the previous feature's hash makes the result depend on feature order.
            var h = fullHash xor 0xcbf29ce484222325uL.toLong()
            for (k in 0 until sequence.size()) {
                h = (h xor sequence.codeAt(k).toLong()) * 1099511628211L
            }
            fullHash = Hash.mix(h)
        }
        for (t in splitBy) {
            val value = bestGene(t)
            // A null best gene still contributes, because Kotlin's hashCode on null returns 0.
            fullHash = Hash.mix(fullHash xor value.hashCode().toLong())
        }
        // top 14 bits select one of 16384 registers, leading zeros of the remaining bits give the rank
        val i = (fullHash ushr 50).toInt()
        // The low 50 bits move to the top, so the rank is 1 to 51; if the first of those bits is
        // set, zero leading zeros give rank 1.
        val j = min((fullHash shl 14).countLeadingZeroBits(), 50) + 1
        // Retries until the register already holds at least j, so each register only ever grows.
        while (true) {
            val existing = sketch.registers.get(i)
            if (existing >= j)
                return
            if (sketch.registers.compareAndSet(i, existing, j))
                return
        }
    }

    fun cardinality(): Long {
        val counters = IntArray(52)
        for (i in 0 until 16384) {
            counters[sketch.registers.get(i)]++
        }
        // first bucket means no values, if only this bucket is non-zero, there are no records (cardinality=0)
        if (counters[0] == 16384) {
            return 0
        }
        // Fraction of registers below the maximum rank 51.
        val V = (16384 - counters[51]) / 16384.0
        val m_LL = if (V == 0.0 || V == 1.0) {
            0.0
        } else {
            var x = V
            var c = 1.0
            var s = 1.0 - V
            var sPr: Double
            do {
                x = sqrt(x)
                sPr = s
                c *= 0.5
                s -= (1.0 - x) * (1.0 - x) * c
            } while (sPr != s)
            s / 3.0
        }
        var m_LC = 16384.0 * m_LL
        // Folds the histogram in from rank 50 down to rank 1, halving the running value at each
        // step.
        for (i in 50 downTo 1) {
            m_LC = 0.5 * (m_LC + counters[i])
        }
        val V_LC = counters[0] / 16384.0
        // Fraction of empty registers; when every register is empty the result is infinite.
        val m_LCplus1 = if (V_LC == 1.0) {
            Double.POSITIVE_INFINITY
        } else {
            var sPr: Double
            var x = V_LC
            var s = V_LC
            var c = 1.0
            do {
                x *= x
                sPr = s
                s += x * c
                c += c
            } while (sPr != s)
            s
        }
        val m_P = 16384.0 * m_LCplus1
        val e = Hash.INV_2LN2 * 16384.0 * 16384.0 / (m_LC + m_P)
        return e.roundToLong()
    }
}
