/*
 * Orders TagInfo values by ascending index, their position in records.
 */
package com.fentatro.mitool.cli

import com.fentatro.mitool.tag.TagInfo

class ByTagIndex2<T : TagInfo> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues(o1.index, o2.index)
    }
}
