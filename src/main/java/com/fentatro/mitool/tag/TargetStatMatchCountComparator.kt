/*
 * Orders target stats by descending match count by comparing negated counts. For example, counts 7
 * and 3 compare as -7 and -3, so 7 sorts first.
 */
package com.fentatro.mitool.tag

class TargetStatMatchCountComparator: Comparator<TagTransformationSteps.MapTagsReport.TargetStat> {
    override fun compare(
        o1: TagTransformationSteps.MapTagsReport.TargetStat,
        o2: TagTransformationSteps.MapTagsReport.TargetStat
    ): Int = -o1.matchCount compareTo -o2.matchCount
}
