package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName

@JsonTypeName("group_operator_top")
data class TopNOp(
    val n: Long,
    @JsonProperty("round") @JsonInclude(JsonInclude.Include.NON_NULL) val round: HistThresholdRoundingMode? = null,
    @JsonProperty("acceptNaN") @JsonInclude(JsonInclude.Include.NON_DEFAULT) override val acceptNaN: Boolean = false,
    @JsonProperty("accept") @JsonInclude(JsonInclude.Include.NON_DEFAULT) override val accept: HistHalf = HistHalf.High
) : HistGroupFilterOperator(null) {
    /**
     * Finds the cut that keeps the top n histogram entries and rounds it with the round setting.
     */
    override fun calculateThreshold(hist: List<RawDoubleHistRecord>): HistThreshold {
        if (hist.count <= n)
            // Returns ALL_HIGH without scanning when the histogram count is at most n.
            return HistThreshold.ALL_HIGH

        // Walks bins from last to first, taking each bin's count off the remaining n until one bin
        // covers it. Example: bins (1.0,5),(2.0,3),(3.0,2) with n=4: the last bin leaves 2, then
        // bin 2.0 has 3 >= 2, giving threshold (2.0, 2).
        var n = n
        hist.asReversed().forEach {
            if (n <= it.count) {
                return HistThreshold.round(
                    HistThreshold(
                        it.value,
                        n
                    ), round
                )
            } else {
                n -= it.count
            }
        }
        throw IllegalStateException("Should never happen")
    }

    override val exposeLowerThreshold: Boolean
        get() = false
}
