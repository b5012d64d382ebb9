package com.fentatro.valrevo.presets

import com.fentatro.valrevo.cli.AlignerReport
import com.fentatro.valrevo.cli.AssembleCellsReport
import com.fentatro.valrevo.cli.CloneAssemblerReport
import com.fentatro.valrevo.cli.RefineTagsAndSortReport
import com.fentatro.valrevo.trees.BuildSHMTreeReport
import kotlin.reflect.KClass

/** The steps of an analysis run: command name and the class of the report it leaves (null: none). */
enum class AnalyzeCommandDescriptor(val command: String, val reportClass: KClass<*>?) {
    align("align", AlignerReport::class),
    refineTagsAndSort("refineTagsAndSort", RefineTagsAndSortReport::class),
    assemble("assemble", CloneAssemblerReport::class),
    assembleCells("assembleCells", AssembleCellsReport::class),
    findShmTrees("findShmTrees", BuildSHMTreeReport::class),
    exportCloneGroups("exportCloneGroups", null),
}
