/*
 * Jackson reads a "type" property to pick the concrete grouping-parameter class, and create then
 * maps that class to its clone grouper; both branches pass the same tag info and gene features.
 */
package com.fentatro.valrevo.clonegrouping

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fentatro.mitool.tag.TagsInfo
import com.fentatro.qc.SingleCellCloneGrouper as BaseSingleCellCloneGrouper
import com.fentatro.search.CloneGrouperBase
import com.fentatro.search.GroupableClone
import com.fentatro.search.SingleCellCloneGrouper
import io.lorvivel.core.GeneFeature

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "type"
)
sealed interface CloneGroupingParams {
    companion object {
        /**
         * Being sealed makes this when exhaustive without else, so a new params subtype will not
         * compile until it gets a branch.
         */
        fun <T : GroupableClone<T>> create(
            params: CloneGroupingParams,
            info: TagsInfo,
            features: Array<GeneFeature>
        ): CloneGrouperBase<T> =
            when (params) {
                is SingleCellGroupingParamsByOverlappingCellIds -> SingleCellCloneGrouper<T>(
                    params,
                    info,
                    features
                )
                is BaseSingleCellGroupingParams -> BaseSingleCellCloneGrouper<T>(params, info, features)
            }
    }
}
