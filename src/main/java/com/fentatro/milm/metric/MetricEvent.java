/*
 * Base of the metric events, carrying a schema tag, the run identifier and a creation time in
 * milliseconds. When writing, Jackson adds a type property that names the subclass (start, beacon,
 * inputs or error). When reading, it uses that property to pick the subclass. Deserialization goes
 * through the Lombok super-builder, whose concrete implementation is named here so that Jackson
 * can instantiate it.
 */
package com.fentatro.milm.metric;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder(buildMethodName = "build")
@EqualsAndHashCode
@ToString
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = MetricEventStart.class, name = "start"),
        @JsonSubTypes.Type(value = MetricEventBeacon.class, name = "beacon"),
        @JsonSubTypes.Type(value = MetricEventInputs.class, name = "inputs"),
        @JsonSubTypes.Type(value = MetricEventError.class, name = "error")
})
@JsonDeserialize(builder = MetricEvent.MetricEventBuilderImpl.class)
public class MetricEvent {
    // Initialized in place and final, so the builder cannot set it and every event reports v1.
    @JsonProperty("v")
    final String schemaVersion = "v1";

    @JsonProperty("run")
    @NonNull
    final String runId;

    // Defaults to the build time unless the builder sets it, which lets a deserialized event keep
    // its original timestamp.
    @JsonProperty("ts")
    @Builder.Default
    final long timestamp = System.currentTimeMillis();

    // The same subtype table is repeated on the builder so that Jackson still resolves the type
    // property when it deserializes through the builder.
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = MetricEventStart.class, name = "start"),
            @JsonSubTypes.Type(value = MetricEventBeacon.class, name = "beacon"),
            @JsonSubTypes.Type(value = MetricEventInputs.class, name = "inputs"),
            @JsonSubTypes.Type(value = MetricEventError.class, name = "error")
    })
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class MetricEventBuilderImpl extends MetricEventBuilder<MetricEvent, MetricEventBuilderImpl> {
        /* AUTO-GENERATED */
    }
}
