/*
 * Beacon event that adds a sequence number to the base fields. Jackson tags it as beacon and
 * rebuilds it through its own builder implementation, and its equality and toString include the
 * inherited fields.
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
@JsonDeserialize(builder = MetricEventBeacon.MetricEventBeaconBuilderImpl.class)
public final class MetricEventBeacon extends MetricEvent {
    /**
     * A primitive long, so it is 0 when the builder never sets it.
     */
    @JsonProperty("seq")
    final long seq;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class MetricEventBeaconBuilderImpl extends MetricEventBeaconBuilder<MetricEventBeacon, MetricEventBeaconBuilderImpl> {
         /* AUTO-GENERATED */
    }
}
