package com.fentatro.search

class TagIndex {
    val nameToIndex = HashMap<String, Int>()
    val indexLists = ArrayList<List<Int>>()
    val names = ArrayList<String>()
    var count = 0

    /**
     * An index outside indexLists throws IndexOutOfBoundsException.
     */
    fun getIndexList(index: Int): List<Int> {
        return indexLists[index]
    }
}
