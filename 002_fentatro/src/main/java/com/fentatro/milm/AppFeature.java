package com.fentatro.milm;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * License feature which is specified by pair of (featureName, featureValue)
 **/
@Getter
@EqualsAndHashCode
@AllArgsConstructor
@Builder(builderClassName = "AppFeatureBuilder")
@JsonDeserialize(builder = AppFeature.AppFeatureBuilder.class)
public final class AppFeature {
    /**
     * Short JSON keys "fn" and "fv" must stay in sync with serialized license data.
     */
    @JsonProperty("fn")
    private final String featureName;
    @JsonProperty("fv")
    private final String featureValue;

    /**
     * An empty prefix lets JSON keys bind to builder methods named after the fields.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class AppFeatureBuilder {
    }
}
