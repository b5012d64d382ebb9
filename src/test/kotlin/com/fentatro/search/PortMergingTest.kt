package com.fentatro.search

import cc.redberry.pipe.CUtils
import com.fentatro.util.sorting.SortingProperty
import com.fentatro.util.sorting.SortingPropertyRelation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PortMergingTest {
    /** Orders strings by one of their letters. */
    private class Letter(private val index: Int) : SortingProperty<String, Char> {
        override fun get(obj: String): Char = obj[index]
        override fun getPropertyComparator(): Comparator<in Char> = naturalOrder()
        override fun relationTo(other: SortingProperty<*, *>): SortingPropertyRelation =
            if (other is Letter && other.index == index) SortingPropertyRelation.Equal else SortingPropertyRelation.None
    }

    @Test
    fun sortedMergerInterleavesSortedPortsAndBreaksTiesByPortIndex() {
        val merger = SortedMerger(
            compareBy<String> { it[0] },
            listOf(CUtils.asOutputPort(listOf("a1", "c1", "d1")), CUtils.asOutputPort(listOf("a2", "b2", "d2")))
        )
        val indexed = CUtils.toList(merger.asIndexedPort()).map { "${it.index}:${it.value}" }
        assertEquals(listOf("0:a1", "1:a2", "1:b2", "0:c1", "0:d1", "1:d2"), indexed)
        val unsorted = SortedMerger(naturalOrder(), listOf(CUtils.asOutputPort(listOf("b", "a"))))
        assertThrows<IllegalArgumentException> { CUtils.toList(unsorted) }
    }

    @Test
    fun groupingPortGroupsRunsAndSplitsThemByPostGrouping() {
        val source = listOf("aX", "aY", "aX", "bZ", "cX", "cX")
        val byFirst = GroupingOutputPort(MergeStrategy(listOf(Letter(0)), emptyList()), CUtils.asOutputPort(source))
        assertEquals(listOf(listOf("aX", "aY", "aX"), listOf("bZ"), listOf("cX", "cX")), CUtils.toList(byFirst))
        val split = GroupingOutputPort(MergeStrategy(listOf(Letter(0)), listOf(Letter(1))), CUtils.asOutputPort(source))
        assertEquals(listOf(listOf("aX", "aX"), listOf("aY"), listOf("bZ"), listOf("cX", "cX")), CUtils.toList(split))
        val unsorted = GroupingOutputPort(MergeStrategy(listOf(Letter(0)), emptyList()), CUtils.asOutputPort(listOf("b", "a")))
        assertThrows<IllegalArgumentException> { CUtils.toList(unsorted) }
    }

    @Test
    fun mergeStrategyKeepsLeadingGroupingEqualToSorting() {
        val a = Letter(0)
        val b = Letter(1)
        val c = Letter(2)
        assertEquals(MergeStrategy(listOf(a), listOf(c)), MergeStrategy.create(listOf(a, b), listOf(a, c)))
        assertEquals(MergeStrategy(emptyList(), listOf(a, c)), MergeStrategy.create(emptyList(), listOf(a, c)))
    }
}
