package com.fentatro.search

import java.util.concurrent.atomic.AtomicIntegerArray
import kotlin.math.ln

class Hash {
    companion object {
        /**
         * Equals 0.7213.
         */
        @JvmField
        val INV_2LN2 = 1.0 / (2.0 * ln(2.0))

        @JvmStatic
        fun mix(value: Long): Long {
            // 64-bit finalization mix
            var x = value
            val hi = x ushr 33
            // Each xor with a 33-bit right shift folds the high bits into the low ones before the
            // next multiply. Products wrap on overflow.
            x = (x xor hi) * -0xae502812aa7333
            x = (x xor (x ushr 33)) * -0x3b314601e57a13ad
            return x xor (x ushr 33)
        }
    }

    @JvmField
    val table = AtomicIntegerArray(16384)

    /** Same as [table]: the 16384 sketch registers (rank of each, 0 if never set). */
    val registers: AtomicIntegerArray get() = table
}
