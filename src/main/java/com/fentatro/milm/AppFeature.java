/*
 * Immutable name/value pair for one capability the application asks a license for. Jackson reads
 * it through the Lombok builder and writes it under short keys, and License.checkFeature tests it
 * against the license's feature filters.
 */
package com.fentatro.milm;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
@Builder
@JsonDeserialize(builder = AppFeature.AppFeatureBuilder.class)
public final class AppFeature {
    @JsonProperty("fn") private final String featureName;
    @JsonProperty("fv") private final String featureValue;
    /**
     * Written to JSON only when true, because false is the boolean default.
     */
    @JsonProperty("r") @JsonInclude(JsonInclude.Include.NON_DEFAULT) private final boolean required;

    @JsonPOJOBuilder(withPrefix = "")
    public static class AppFeatureBuilder {
    }
}
