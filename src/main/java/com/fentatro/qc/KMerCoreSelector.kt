/*
 * Indexes k-mers of each record's regions and picks, per region, the record best supporting its
 * top-scoring k-mers. kmerPositions maps each k-mer code to packed entries from the records
 * containing it, regionKmerLists lists the codes to scan, and activeRecords masks which records
 * count. selectBestRecords ranks codes in a bounded sorted buffer, then totals the entry qualities
 * of the top codes per record.
 */
package com.fentatro.qc

import com.fentatro.core.sequence.NSequenceWithQuality
import com.fentatro.core.sequence.SequenceQuality
import com.fentatro.mitool.consensus.KMapParameters
import com.fentatro.util.BitArray
import gnu.trove.list.array.TIntArrayList
import gnu.trove.map.hash.TIntLongHashMap
import java.util.Arrays
import java.util.Comparator
import kotlin.math.max
import kotlin.math.min

class KMerCoreSelector(
    val parameters: KMapParameters,
    val sequences: Array<Array<NSequenceWithQuality>>
) {
    val recordCount = sequences.size
    /**
     * Taken from the first record, so sequences must not be empty.
     */
    private val sequenceCount = sequences[0].size

    // per region: k-mer code -> packed k-mer records (recordId:24 | position:20 | quality:6 | quality:6);
    // element 0 holds the number of records, or -1 for the homopolymer sentinels set in init
    val kmerPositions = Array(sequenceCount) {
        // One slot per k-mer: 1 shl (k shl 1) is 4^k, e.g. 64 slots for k = 3.
        Array<LongArray?>((1 shl (parameters.k shl 1))) { null }
    }

    val regionIds = Array(recordCount) {
        IntArray(sequenceCount)
    }

    val regionQualitySums = Array(recordCount) {
        LongArray(sequenceCount)
    }

    val regionQualitySumsAdjusted = Array(recordCount) {
        LongArray(sequenceCount)
    }

    val regionKmerLists = Array(sequenceCount) {
        // Holds the codes selectBestRecords scans for each region; initial capacity is a quarter
        // of the 4^k code space.
        TIntArrayList((1 shl (parameters.k shl 1)) / 4)
    }

    init {
        for (regionIndex in 0 until sequenceCount) {
            // Marks the four homopolymer k-mers, such as all-A, as sentinels that scoring skips.
            for (rCode in 0 until 4) {
                kmerPositions[regionIndex][kmerCode(rCode.toByte(), parameters.k)] = longArrayOf(-1L)
            }
        }
    }

    /**
     * All records start active; a cleared bit drops the record from both k-mer scores and
     * per-record totals.
     */
    var activeRecords = BitArray(recordCount).also { it.setAll() }

    var flagged = false
        private set

    /**
     * Returns one slot per region, null when the region has no indexed non-sentinel k-mer or no
     * active record reaches a positive total.
     */
    fun selectBestRecords(): Array<SelectedRecord?> {
        val candidates = Array<SelectedRecord?>(sequenceCount) { null }
        for (regionIndex in 0 until sequenceCount) {
            // Holds at most coreSequenceKMers entries, kept in ascending score order with
            // buffer[0] the lowest.
            val topKmers = TopKBuffer<ScoredKMer>(Array(parameters.coreSequenceKMers) { null }, Comparator.naturalOrder())
            val iterator = regionKmerLists[regionIndex].iterator()
            while (iterator.hasNext()) {
                val kmerCode = iterator.next()
                val fQuality = kmerPositions[regionIndex][kmerCode]
                if (fQuality == null || isSentinel(fQuality)) {
                    continue
                }
                val score = if (fQuality[0] > 0L) {
                    // Max quality for each different record
                    var sumScore = 0
                    assert(fQuality[0] >= 1L)
                    // Each run of adjacent entries with the same active recordId adds its peak
                    // quality plus coreSequenceRecordScore, so a record split over two runs counts
                    // twice; e.g. record 3 with 20 and 30, then record 5 with 10, and record score
                    // 5 give (30 + 5) + (10 + 5) = 50.
                    var q = 0
                    var prevRecordId = -1
                    for (index in 1..fQuality[0].toInt()) {
                        val record = fQuality[index]
                        val recordId = unpackRecordId(record)
                        if (activeRecords.get(recordId)) {
                            if (recordId != prevRecordId) {
                                if (prevRecordId != -1) {
                                    sumScore += q + parameters.coreSequenceRecordScore
                                }
                                q = 0
                            }
                            q = max(q, unpackQuality(record))
                            prevRecordId = recordId
                        }
                    }
                    if (prevRecordId != -1) sumScore + q + parameters.coreSequenceRecordScore else 0
                } else 0
                val scoredKMer = ScoredKMer(kmerCode, score)
                // sorted insertion into the bounded buffer; when full, the lowest entry is dropped
                if (topKmers.size < topKmers.buffer.size || topKmers.comparator.compare(scoredKMer, topKmers.buffer.first()!!) >= 0) {
                    var i = Arrays.binarySearch(topKmers.buffer, 0, topKmers.size, scoredKMer, topKmers.comparator)
                    // binarySearch encodes a missing key's insertion point as -1 - i.
                    if (i < 0) {
                        i = -1 - i;
                    }
                    if (topKmers.size < topKmers.buffer.size) {
                        if (i != topKmers.size) System.arraycopy(topKmers.buffer, i, topKmers.buffer, i + 1, topKmers.size - i)
                        topKmers.size++
                    } else {
                        // When the buffer is full, i == 0 means the entry does not beat buffer[0],
                        // so it is dropped; otherwise buffer[0] is discarded, the lower entries
                        // shift down and the new one lands at i - 1, e.g. [2, 5, 9] with 7 gives i
                        // = 2 and [5, 7, 9].
                        if (i == 0) continue;
                        i -= 1;
                        System.arraycopy(topKmers.buffer, 1, topKmers.buffer, 0, i)
                    }
                    topKmers.buffer[i] = scoredKMer;
                }
            }
            // Trims unused slots and reverses, so the highest score comes first.
            val highestScoredKmers = (if (topKmers.size < topKmers.buffer.size) topKmers.buffer.copyOf(topKmers.size) else topKmers.buffer).reversed()
            if (highestScoredKmers.isEmpty()) {
                continue
            }
            // Sums the quality of every active entry, not only the peak per record as in scoring.
            val recordVector = IntArray(recordCount)
            for (scoredKmer in highestScoredKmers) {
                val fQuality = kmerPositions[regionIndex][scoredKmer!!.kmerCode]!!
                for (index in 1..fQuality[0].toInt()) {
                    val record = fQuality[index]
                    val recordId = unpackRecordId(record)
                    if (activeRecords.get(recordId)) {
                        recordVector[recordId] += unpackQuality(record)
                    }
                }
            }
            // Strict comparison: ties go to the lowest recordId, and all-zero totals leave
            // bestRecord at -1.
            var max = 0
            var bestRecord = -1
            for (recordId in 0 until recordVector.size) {
                if (max < recordVector[recordId]) {
                    bestRecord = recordId
                    max = recordVector[recordId]
                }
            }
            if (bestRecord != -1) {
                assert(activeRecords.get(bestRecord))
                candidates[regionIndex] = SelectedRecord(bestRecord, max)
            }
        }
        return candidates
    }

    // sum of the per-k-mer quality scores of the record's region part inside [-offset, end - offset)
    private fun regionQualitySum(recordId: Int, regionIndex: Int, offset: Int, end: Int): Long {
        val sequence = sequences[recordId][regionIndex]
        val from = max(0, -offset)
        val to = min(end - offset, sequence.size())
        var sum = 0L
        // Each k-mer start is reduced by packQualityPair, adding the second-lowest quality when
        // useQ1Score is set and the lowest otherwise; windows shorter than k add nothing.
        for (position in from until to - parameters.k + 1) {
            val packed = packQualityPair(sequence.quality, position, position + parameters.k)
            sum += if (parameters.useQ1Score) (packed ushr 8).toLong() else (packed and 0xff).toLong()
        }
        return sum
    }

    // number of k-mers of the record's region part inside [-offset, end - offset)
    private fun regionKmerCount(recordId: Int, regionIndex: Int, offset: Int, end: Int): Int {
        val sequence = sequences[recordId][regionIndex]
        val from = max(0, -offset)
        // E.g. offset -2, end 10, size 12, k 3: from 2, upper bound 12, so 12 - 2 - 3 + 1 = 8.
        return max(0, min(end - offset, sequence.size()) - from - parameters.k + 1)
    }


    /**
     * Holds a candidate record and region with a mutable score and a chosen record that starts at
     * -1; toString shows only stats.
     */
    inner class BarcodeOption(val recordId: Int, val regionIndex: Int, var score: Int) {
        var bestRecord: Int = -1
        val kmerPositionMap = TIntLongHashMap()
        var stats: RegionQualityStats? = null

        override fun toString(): String {
            return "BO: ${stats}"
        }
    }

    class RegionQualityStats(
        val offset: Int,
        private var sumQ: Long,
        val sumQA: Long,
        private var maxRSumQ: Long,
        private var totalRQ: Long,
        private var totalRKMers: Int,
        private var regionKMers: Int,
        private var recordKMers: Int
    ) {
        /**
         * Float division, so a zero maxRSumQ gives Infinity or NaN instead of throwing.
         */
        fun qualityScoreRatio(): Float = 1.0F * sumQA / maxRSumQ
        override fun toString(): String = "QSS=${qualityScoreRatio()}, " +
                "CS=${1.0F * regionKMers / min(totalRKMers, recordKMers)}, " +
                "off=$offset, " +
                "sumQ=$sumQ, " +
                "sumQA=$sumQA, " +
                "maxRSumQ=$maxRSumQ, " +
                "totalRQ=$totalRQ, " +
                "totalRKMers=$totalRKMers, " +
                "regionKMers=$regionKMers"
    }

    companion object {

        /**
         * Returns the two lowest qualities of the window as (second-lowest shl 8) or lowest; the
         * window needs two or more positions. E.g. 30, 10, 20: bot 10, top 30, then 20 lowers top,
         * giving 5130.
         */
        fun packQualityPair(
            quality: SequenceQuality,
            fromInclusive: Int,
            toExclusive: Int
        ): Int {
            val first = quality.value(fromInclusive)
            val second = quality.value(fromInclusive + 1)
            var bot = first
            var top = second
            if (bot > top) {
                bot = second
                top = first
            }
            // (bot, top)
            for (currentIndex in fromInclusive + 2 until toExclusive) {
                val current = quality.value(currentIndex)
                if (current <= bot) {
                    top = bot
                    bot = current
                } else if (current < top) {
                    top = current
                }
            }
            return (top.toInt() shl 8) or bot.toInt()
        }

        fun packKmerRecord(
            recordId: Int,
            kmerPosition: Int,
            quality1: Int,
            quality2: Int
        ): Long {
            // recordId fills bits 32-55, position bits 12-31, quality2 bits 6-11 and quality1 bits
            // 0-5; qualities are capped at 63 to fit six bits.
            assert(recordId in 0..0xffffff)
            assert(kmerPosition in 0..0xfffff)
            val q1 = min(63, quality1)
            val q2 = min(63, quality2)
            return recordId.toLong() shl 32 or
                    (kmerPosition.toLong() shl 12) or
                    (q2.toLong() shl 6) or
                    (q1.toLong())
        }

        fun unpackRecordId(packedQuality: Long): Int {
            return (packedQuality ushr 32 and 0x00ff_ffff).toInt()
        }

        fun unpackPosition(packedQuality: Long): Int {
            return (packedQuality ushr 12 and 0x000f_ffff).toInt()
        }

        /**
         * Reads quality2, the field selectBestRecords scores with.
         */
        fun unpackQuality(packedQuality: Long): Int {
            return (packedQuality ushr 6 and 0x3f).toInt()
        }

        fun isSentinel(kmerPositions: LongArray?): Boolean {
            return (kmerPositions !== null) && kmerPositions[0] == -1L
        }

        /**
         * Repeats the 2-bit code k times, e.g. code 2 with k = 3 gives 0b101010 = 42.
         */
        private fun kmerCode(rCode: Byte, k: Int): Int {
            var kk = 0
            repeat(k) {
                kk = (kk shl 2) or rCode.toInt()
            }
            return kk
        }
    }

    /**
     * Orders by score only, so distinct codes with equal scores compare equal.
     */
    class ScoredKMer(val kmerCode: Int, private val score: Int) : Comparable<ScoredKMer> {
        override fun compareTo(other: ScoredKMer): Int {
            return Integer.compare(this.score, other.score)
        }
    }

    class SelectedRecord(val recordId: Int, val sumScore: Int) {
        override fun toString(): String {
            return "recordId=$recordId, sumScore=$sumScore"
        }
    }

}
