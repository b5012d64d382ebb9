/*
 * One plan step: pattern element index, search mode, bit budget cap.
 */
package com.fentatro.search

import com.fentatro.mitool.pattern.search.SearchMode

data class SearchPlanStep internal constructor(
    val patternElementIdx: Int,
    val searchMode: SearchMode,
    val bitBudgetCap: Double,
)
