/*
 * Error event that adds optional stack trace text to the base fields. The main class sends it from
 * its uncaught-exception handler, and Jackson tags it as error.
 */
package com.fentatro.milm.metric;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder(buildMethodName = "build")
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonDeserialize(builder = MetricEventError.MetricEventErrorBuilderImpl.class)
public final class MetricEventError extends MetricEvent {
    /**
     * Stays null unless stack trace reporting is enabled, because the handler sets it only in that
     * case.
     */
    @JsonProperty("trace")
    final String trace;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class MetricEventErrorBuilderImpl extends MetricEventErrorBuilder<MetricEventError, MetricEventErrorBuilderImpl> {
        /* AUTO-GENERATED */
    }
}
