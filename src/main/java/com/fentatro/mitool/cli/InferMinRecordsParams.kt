/*
 * When inference is enabled, sets the minimum records per consensus from a threshold stored in the
 * reader's footer under the grouping tags.
 */
package com.fentatro.mitool.cli

import com.fentatro.app.logger
import com.fentatro.mitool.data.CriticalThresholdKey
import com.fentatro.mitool.data.MinGroupsPerGroup
import com.fentatro.search.MicRecordReader

class InferMinRecordsParams(
    private val reader: MicRecordReader
) : (Consensus.Params) -> Consensus.Params {

    override fun invoke(params: Consensus.Params): Consensus.Params {
        if (!params.inferMinRecordsPerConsensus)
            return params
        val key: CriticalThresholdKey = MinGroupsPerGroup(params.groupingTags, null)
        val threshold: Double? = reader.footer.thresholds.getThreshold(key)
        // If no threshold is stored, this logs that fact and returns the params unchanged.
        if (threshold == null) {
            logger.report(ThresholdMissingMessage(params))
            return params
        }
        logger.report(ThresholdFoundMessage(threshold))
        // The threshold is truncated toward zero, so 3.7 becomes 3.
        return params.copy(
            parameters = params.parameters.setMinRecordsPerConsensus(threshold.toInt())
        )
    }
}
