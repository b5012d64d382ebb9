/*
 * Orders per-sample results by their sample keys joined with underscores and compared as strings,
 * so the key ["a","b"] is compared as "a_b".
 */
package com.fentatro.mitool.cli

import com.fentatro.mitool.report.PerSampleMatched
import com.fentatro.search.OutputFiles

internal class SampleKeyComparator : Comparator<PerSampleMatched> {
    override fun compare(o1: PerSampleMatched, o2: PerSampleMatched) =
        compareValues(
            OutputFiles.joinWithUnderscores(o1.sampleKey),
            OutputFiles.joinWithUnderscores(o2.sampleKey)
        )
}
