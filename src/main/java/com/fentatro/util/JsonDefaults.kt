/*
 * Each nested class has an equals that matches exactly one value: true, Int.MAX_VALUE,
 * Long.MAX_VALUE or a NaN Double. This lets an equality check against an instance tell whether a
 * value is that default.
 */
package com.fentatro.util

class JsonDefaults {
    class DefaultIsTrue {
        override fun equals(other: Any?): Boolean =
                other == true
    }

    class DefaultIsMaxInt {
        override fun equals(other: Any?): Boolean =
                other == Int.MAX_VALUE
    }

    class DefaultIsMaxLong {
        override fun equals(other: Any?): Boolean =
                other == Long.MAX_VALUE
    }

    class DefaultIsNaN {
        /**
         * A null argument yields false rather than throwing.
         */
        override fun equals(other: Any?): Boolean =
                (other as Double?)?.isNaN() ?: false
    }
}
