package com.fentatro.valrevo.cli

import com.fentatro.mitool.refinement.TagCorrectionReport

/** Report of the refineTagsAndSort step: tag correction and group filtering. */
data class RefineTagsAndSortReport(val correctionReport: TagCorrectionReport)
