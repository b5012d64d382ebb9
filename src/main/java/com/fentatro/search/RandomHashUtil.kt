/*
 * Gives each thread its own Well19937c generator and computes 64-bit hashes of nucleotide
 * sequences. Each thread's first access advances a shared counter by 353 and mixes the result into
 * a seed. The first thread therefore starts from 994 and the next from 1347, so threads get
 * distinct seeds. The hashes use the base-31 polynomial scheme and wrap silently on overflow.
 */
package com.fentatro.search

import com.fentatro.cli.AbstractPresetBundleRaw
import com.fentatro.core.sequence.NucleotideSequence
import java.util.concurrent.atomic.AtomicLong
import org.apache.commons.math3.random.RandomDataGenerator
import org.apache.commons.math3.random.Well19937c

object RandomHashUtil {
    private val generators = object : ThreadLocal<RandomHolder>() {
        override fun initialValue(): RandomHolder {
            // Runs lazily on a thread's first get, so seedCounter is already initialised even
            // though it is declared below.
            val seed = AbstractPresetBundleRaw.mixSeed(seedCounter.addAndGet(353))
            return RandomHolder(Well19937c(seed))
        }
    }
    @JvmStatic
    val threadRandom: Well19937c
        get() = generators.get().generator

    @JvmStatic
    fun seedThreadRandom(seed: Long): Long {
        // Reseeds only the calling thread's generator; its RandomDataGenerator draws from the same
        // generator, so it follows the new seed too.
        threadRandom.setSeed(seed)
        return seed
    }

    @JvmStatic
    val threadDataGenerator: RandomDataGenerator
        get() = generators.get().dataGenerator

    private val seedCounter = AtomicLong(641)

    /**
     * 0-based
     */
    fun <T : Any> hashElements(e: T, size: Int, fn: (T, Int) -> NucleotideSequence): Long {
        var hash: Long = 1
        // Combines the per-index sequence hashes from fn(e, 0) to fn(e, size - 1) in order; a size
        // of 0 returns 1.
        for (i in 0 until size)
            hash = 31 * hash + hashSequence(fn(e, i))
        return hash
    }

    // Each position is combined with the code found at the mirrored position of the sequence
    fun hashSequence(seq: NucleotideSequence): Long {
        var hash: Long = 1
        for (i in 0 until seq.size())
            hash = 31 * hash + seq.codeAt(i) + NucleotideCodes.wildcardCode(seq.codeAt(seq.size() - i - 1))
        return hash
    }

    class RandomHolder(val generator: Well19937c) {
        val dataGenerator: RandomDataGenerator = RandomDataGenerator(generator)
    }
}
