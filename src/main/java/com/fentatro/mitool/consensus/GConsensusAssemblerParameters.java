/*
 * Holds an immutable set of consensus-assembly settings, including a nested AAssemblerParameters,
 * that Jackson reads from JSON through the Lombok-generated builder. Callers change settings only
 * by making copies, either through toBuilder, the single-field with methods from @Wither, or
 * withAAssemblerParametersBy. Lombok's @Builder supplies an all-arguments constructor in field
 * declaration order, and that custom copy method relies on this order.
 */
package com.fentatro.mitool.consensus;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Wither;

import java.util.function.Function;

/**
 * Deserialization goes through the builder rather than a constructor, since every field is final
 * and the class has no no-argument constructor.
 */
@JsonDeserialize(builder = GConsensusAssemblerParameters.GConsensusAssemblerParametersBuilder.class)
@EqualsAndHashCode
@ToString
@Wither
@Builder(toBuilder = true)
@SuppressWarnings("unused")
public class GConsensusAssemblerParameters {
    @JsonProperty("aAssemblerParameters")
    public final AAssemblerParameters aAssemblerParameters;

    @JsonProperty("maxIterations")
    public final int maxIterations;

    @JsonProperty("minAltSeedQualityScore")
    public final byte minAltSeedQualityScore;

    @JsonProperty("minAltSeedNormalizedPenalty")
    public final float minAltSeedNormalizedPenalty;

    @JsonProperty("altSeedPenaltyTolerance")
    public final float altSeedPenaltyTolerance;

    @JsonProperty("minRecordSharePerConsensus")
    public final float minRecordSharePerConsensus;

    @JsonProperty("minRecordsPerConsensus")
    public final int minRecordsPerConsensus;

    @JsonProperty("minRecursiveRecordShare")
    public final float minRecursiveRecordShare;

    @JsonProperty("minQualityScore")
    public final byte minQualityScore;

    @JsonProperty("maxConsensuses")
    public final int maxConsensuses;

    /** Returns a copy with the assembler parameters replaced by the result of the given function. */
    public GConsensusAssemblerParameters withAAssemblerParametersBy(Function<? super AAssemblerParameters, ? extends AAssemblerParameters> function) {
        // The function receives the current nested parameters, and its result goes into the
        // constructor by position. The arguments must follow field declaration order, so adding or
        // reordering a field means updating this call.
        return new GConsensusAssemblerParameters(function.apply(aAssemblerParameters), maxIterations,
                minAltSeedQualityScore, minAltSeedNormalizedPenalty, altSeedPenaltyTolerance,
                minRecordSharePerConsensus, minRecordsPerConsensus, minRecursiveRecordShare, minQualityScore,
                maxConsensuses);
    }

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class GConsensusAssemblerParametersBuilder { }
}
