/*
 * Configures an Otsu-based group thresholding operator whose settings are written to JSON only
 * when they differ from their defaults. The threshold logic comes from the inherited
 * AbstractAdvancedThresholdingOp; this class supplies the serialized settings plus three fixed
 * choices that cannot be set from JSON.
 */
package com.fentatro.mitool.refinement.gfilter

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName

@JsonTypeName("group_operator_otsu1")
data class Otsu1Op(
    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("logX")
    override val logX: Boolean = false,

    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("multiplyWeightByKey")
    override val multiplyWeightByKey: Boolean = false,

    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("triClassAdjustmentIterations")
    override val triClassAdjustmentIterations: Int = 0,

    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("minimalSample")
    override val minimalSample: Long = 0,

    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("fallbackThreshold")
    override val fallbackThreshold: Double = Double.NEGATIVE_INFINITY,

    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("acceptNaN")
    override val acceptNaN: Boolean = false,

    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("accept")
    override val accept: HistHalf = HistHalf.High
) : AbstractAdvancedThresholdingOp() {
    /**
     * The transformer list is always empty and is not a serialized setting.
     */
    override val histTransformers: List<HistTransformer> get() = emptyList()
    /**
     * The algorithm is fixed to OtsuAlgo rather than read from configuration.
     */
    override val algorithm: AdvancedThresholdingAlgos.OtsuAlgo get() = AdvancedThresholdingAlgos.OtsuAlgo
    /**
     * Fixed to true for this operator and never serialized.
     */
    override val exposeLowerThreshold: Boolean get() = true
}
