/*
 * Maps each ITags to the key that createKey builds from start 0 and tagIndex.
 */
package com.fentatro.search

import com.fentatro.mitool.refinement.ITags

internal class TagIndexExtractor(private val tagIndex: Int) :
    (ITags) -> Any? {
    override fun invoke(tags: ITags): Any? {
        return tags.createKey(0, tagIndex)
    }
}
