package com.fentatro.valrevo.cli

import com.fentatro.valrevo.clonegrouping.CloneGrouperReport

/** Report of the assembleCells step: how clones were grouped into cells. */
data class AssembleCellsReport(val grouperReport: CloneGrouperReport)

/** The clone-grouping step's report, under the name the 002 QC checkers use. */
typealias CloneGroupingReport = AssembleCellsReport
