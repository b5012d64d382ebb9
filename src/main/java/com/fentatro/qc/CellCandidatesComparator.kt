package com.fentatro.qc

/**
 * Orders cells by their number of clones, largest first, so a cell comes before the cells whose
 * clones it holds.
 */
class CellCandidatesComparator<K> : Comparator<Map.Entry<K, List<Int>>> {
    override fun compare(o1: Map.Entry<K, List<Int>>, o2: Map.Entry<K, List<Int>>): Int =
        compareValues(o2.value.size, o1.value.size)
}
