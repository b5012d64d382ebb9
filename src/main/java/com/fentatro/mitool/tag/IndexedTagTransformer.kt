/*
 * Builds an output row that holds one computed tag at a fixed position and copies other tags from
 * the input row by position.
 */
package com.fentatro.mitool.tag

import com.fentatro.search.Rank

class IndexedTagTransformer(
    override val outputTagsInfo: TagsInfo,
    private val index: Int,
    private val computation: TagTransformationSteps.TagComputation,
    private val indexMap: IntArray
) : TagTransformer {
    override fun transform(values: Array<Rank?>): Array<Rank> {
        val result = arrayOfNulls<Rank>(outputTagsInfo.size)
        result[index] = computation.compute(values)
        // indexMap gives the input slot to copy for each output slot, or -1 for none. A copy into
        // the computed position overwrites the computed value, and any slot left null makes
        // requireNoNulls throw.
        indexMap.forEachIndexed { i, ix ->
            if (ix != -1) {
                result[i] = values[ix]
            }
        }
        return result.requireNoNulls()
    }

    override val report: TagTransformerReport? = null
}
