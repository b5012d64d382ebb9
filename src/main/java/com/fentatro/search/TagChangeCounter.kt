/*
 * Pass-through stage that counts every item and counts how often the key built by createKey(0,
 * tagIndex + 1) changes between consecutive items, sharing counts through Ref holders.
 */
package com.fentatro.search

import cc.redberry.pipe.Processor
import com.fentatro.mitool.refinement.ITags
import com.fentatro.mitool.refinement.ITagsKey
import kotlin.jvm.internal.Ref

internal class TagChangeCounter(
    private val counter: Ref.LongRef,
    private val tagIndex: Int,
    private val lastKey: Ref.ObjectRef<ITagsKey?>,
    private val changeCount: Ref.LongRef
) : Processor<Any, Any> {
    override fun process(input: Any): Any {
        val tags = input as ITags
        counter.element = counter.element + 1
        counter.element
        val key = tags.createKey(0, tagIndex + 1)
        // Only adjacent changes count: keys A, A, B, A give three changes when lastKey starts
        // null, so grouped input yields its number of distinct keys.
        if (lastKey.element != key) {
            changeCount.element = changeCount.element + 1
            changeCount.element
            lastKey.element = key
        }
        return tags
    }
}
