/*
 * Lists every sequence over codes 0, 1 and 2 whose summed per-code cost stays within a limit,
 * optionally capping how often each code appears, ordered cheapest first. enumerateVariants grows
 * variants one code at a time, level by level, then sorts them with a four-step comparator.
 * TagVariant pairs a code array with its total cost.
 */
package com.fentatro.qc

import java.util.Collections

class TagVariantEnumerator(
    val tagName : String
) {
    var counter0 : Long = 0
    var counter1 : Long = 0
    var counter2 : Long = 0
    var counter3 : Long = 0
    var counter4 : Long = 0
    var counter5 : Long = 0
    var counter6 : Long = 0
    var counter7 : Long = 0
    var counter8 : Long = 0
    var counter9 : Long = 0
    var counter10 : Long = 0
    var counter11 : Long = 0
    var counter12 : Long = 0

    class TagVariant(
        val codes: ByteArray,
        val cost: Double
    ) {
        constructor() : this(ByteArray(0), 0.0)

        fun countOccurrences(value: Byte): Int {
            var count = 0
            for (code in codes) {
                if (value == code) {
                    count++
                }
            }
            return count
        }
    }

    companion object {

        fun enumerateVariants(limit: Double, costs: DoubleArray, maxCounts: IntArray?): Array<ByteArray> {
            val sort = mutableListOf<TagVariant>()
            sort.add(TagVariant())
            var start = 0
            var end = 1
            // Each pass extends only the variants added by the previous pass (start until end);
            // the loop ends once a pass adds none, which requires positive costs or maxCounts to
            // bound the length.
            while (true) {
                for (stateIndex in start until end) {
                    val ex = sort[stateIndex]
                    for (code in 0 until 3) {
                        val codeByte = code.toByte()
                        if (ex.cost + costs[code] <= limit && (maxCounts == null || ex.countOccurrences(codeByte) < maxCounts[code])) {
                            // The copy is one slot longer than the parent, and the new code is
                            // written into that last slot.
                            val codes = ex.codes.copyOfRange(0, ex.codes.size + 1)
                            codes[ex.codes.size] = codeByte
                            sort += TagVariant(codes, ex.cost + costs[code])
                        }
                    }
                }
                start = end
                end = sort.size

                // if added nothing
                if (start == end) {
                    break
                }
            }

            // Example: costs [1.0, 2.0, 2.0], limit 2.0 and no caps yield [], [0], [1], [2], [0,
            // 0]: cost comes first, then length puts [1] and [2] before [0, 0], and code value
            // orders [1] before [2].
            Collections.sort(sort, object : Comparator<TagVariant> {
                override fun compare(o1: TagVariant, o2: TagVariant): Int {
                    // A) compare costs
                    var d = o1.cost.compareTo(o2.cost)
                    if (d != 0) return d

                    // B) compare by code count
                    d = o1.codes.size.compareTo(o2.codes.size)
                    if (d != 0) return d

                    // C) compare costs of the codes position by position
                    for (i in o1.codes.indices) {
                        d = costs[o1.codes[i].toInt()].compareTo(costs[o2.codes[i].toInt()])
                        if (d != 0) return d
                    }

                    // D) compare codes
                    for (i in o1.codes.indices) {
                        d = o1.codes[i].compareTo(o2.codes[i])
                        if (d != 0) return d
                    }

                    return 0
                }
            })

            val result = Array(sort.size) { ByteArray(0) }
            for (i in sort.size - 1 downTo 0) {
                result[i] = sort[i].codes
            }
            return result
        }
    }
}
