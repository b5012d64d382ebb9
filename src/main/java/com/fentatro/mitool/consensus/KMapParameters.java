/*
 * Carries immutable k-mer mapping settings that Jackson deserializes through the Lombok builder,
 * while @Wither gives copies with one field changed and equality covers every field.
 */
package com.fentatro.mitool.consensus;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Wither;

@JsonDeserialize(builder = KMapParameters.KMapParametersBuilder.class)
@EqualsAndHashCode
@ToString
@Builder
@Wither
public final class KMapParameters {
    /** Words length */
    @JsonProperty("k")
    public final int k;

    /** Whether base qualities should be respected */
    @JsonProperty("useQ1Score")
    public final boolean useQ1Score;

    @JsonProperty("coreSequenceKMers")
    public final int coreSequenceKMers;

    @JsonProperty("coreSequenceRecordScore")
    public final int coreSequenceRecordScore;

    @JsonProperty("neighbourhoodSize")
    public final int neighbourhoodSize;

    /**
     * The prefix is empty because Lombok names each builder method exactly after its field, with
     * no set prefix, so Jackson must match on those bare names.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class KMapParametersBuilder { }
}
