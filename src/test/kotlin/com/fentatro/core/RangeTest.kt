package com.fentatro.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RangeTest {
    @Test
    fun intersection() {
        assertEquals(Range(5, 10), Range(0, 10).intersection(Range(5, 20)))
        assertNull(Range(0, 5).intersection(Range(5, 10)))
        // touching ranges give an empty range instead of null
        assertEquals(Range(5, 5), Range(0, 5).intersectionWithTouch(Range(5, 10)))
        assertNull(Range(0, 4).intersectionWithTouch(Range(5, 10)))
    }

    @Test
    fun move() {
        assertEquals(Range(13, 18), Range(10, 15).move(3))
        assertEquals(Range(12, 7), Range(15, 10).move(-3))
    }

    @Test
    fun reversal() {
        val r = Range(10, 4)
        assertTrue(r.isReverse)
        assertEquals(4, r.lower)
        assertEquals(10, r.upper)
        assertEquals(10, r.from)
        assertEquals(4, r.to)
        assertEquals(6, r.length())
        assertEquals(Range(4, 10, true), r)
        assertFalse(Range(4, 10).isReverse)
        // [2, 5) counted from the start of [10, 20) read backwards is [15, 18), reversed
        assertEquals(Range(18, 15), Range(20, 10).getAbsoluteRangeFor(Range(2, 5)))
    }
}
