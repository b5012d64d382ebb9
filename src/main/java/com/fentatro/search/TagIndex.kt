package com.fentatro.search

class TagIndex {
    val nameToIndex = HashMap<String, Int>()
    val indexLists = ArrayList<MutableList<Int>>()
    val names = ArrayList<String>()
    var count = 0

    /** Records row [index] under [name]; a new name gets the next name index. [count] counts the rows. */
    fun add(name: String, index: Int) {
        val i = nameToIndex.getOrPut(name) {
            names.add(name)
            indexLists.add(ArrayList())
            names.size - 1
        }
        indexLists[i].add(index)
        count++
    }

    /**
     * An index outside indexLists throws IndexOutOfBoundsException.
     */
    fun getIndexList(index: Int): List<Int> {
        return indexLists[index]
    }
}
