package com.fentatro.valrevo.trees

/** Report of SHM tree building: clones processed and what each step added to the trees. */
data class BuildSHMTreeReport(
    /** Clones given to tree building; null in reports that did not record it. */
    val totalClonesProcessed: Int?,
    val stepResults: List<StepResult>,
) {
    /** Clones that ended in some tree: the sum over all steps. */
    fun totalClonesCountInTrees(): Long = stepResults.sumOf { it.clonesWereAdded }

    /** Clones one step added to trees. */
    data class StepResult(val clonesWereAdded: Long)
}
