/*
 * Wraps each item passing through a pipe in WithIndex, tagged with the fixed index this processor
 * was built with.
 */
package com.fentatro.search

import cc.redberry.pipe.Processor
import com.fentatro.util.sorting.WithIndex

internal class IndexingProcessor2(private val index: Int) : Processor<Any, Any> {
    override fun process(input: Any): Any {
        return WithIndex(index, input)
    }

}
