/*
 * Holds the terms of one license: validity window, optional warning time, custom messages,
 * hardware filter and per-feature regex filters. validityErrorAt checks the time window and then
 * delegates to the hardware fingerprint check, activeWarningAt decides whether a warning applies,
 * and checkFeatures or checkFeature test requested features against the filters. Each check
 * returns null when it passes and a LicenseError otherwise. Instances come from the Lombok
 * builder, which Jackson also uses, so JSON keys are the short names. The original text form is
 * kept outside equality and can be attached once.
 */
package com.fentatro.milm;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.fentatro.search.HardwareFingerprintFilter;
import com.fentatro.search.LicenseError;
import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.Singular;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

@Getter
@EqualsAndHashCode
@JsonPropertyOrder({"v", "e", "l", "m", "w", "wt", "et", "hw", "f"})
@Builder
@JsonDeserialize(builder = License.LicenseBuilder.class)
public final class License {
    // Lombok's @NonNull makes build() throw NullPointerException when validFrom or expireAfter is
    // missing, so validityErrorAt compares both without null checks.
    @JsonProperty("v") @JsonInclude(JsonInclude.Include.NON_NULL) @NonNull final Instant validFrom;
    @JsonProperty("e") @JsonInclude(JsonInclude.Include.NON_NULL) @NonNull public final Instant expireAfter;
    @JsonProperty("l") @JsonInclude(JsonInclude.Include.NON_NULL) public final String licenseCode;
    @JsonProperty("m") @JsonInclude(JsonInclude.Include.NON_NULL) public final String metricIdentifier;
    // When null, activeWarningAt never reports a warning.
    @JsonProperty("w") @JsonInclude(JsonInclude.Include.NON_NULL) final Instant warnAfter;
    @JsonProperty("wt") @JsonInclude(JsonInclude.Include.NON_NULL) final String customWarningMessage;
    @JsonProperty("et") @JsonInclude(JsonInclude.Include.NON_NULL) final String customExpirationMessage;
    @JsonProperty("hw") @JsonInclude(JsonInclude.Include.NON_NULL) final String hwFingerprintFilter;
    // values are regular expressions; a key prefixed with "!" holds a negative filter
    @JsonProperty("f") @JsonInclude(JsonInclude.Include.NON_EMPTY) @Singular final Map<String, String> featureFilters;

    /** The original representation of license */
    @JsonIgnore @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE) @EqualsAndHashCode.Exclude private String formatted;

    // Throws AssertionError rather than returning null when no original text was attached, either
    // through the builder or through setFormatted.
    public final String getFormatted() {
        if (formatted == null)
            throw new AssertionError();
        return formatted;
    }

    // A null argument leaves the field unset, so a later call can still set it.
    public final void setFormatted(String formatted) {
        if (this.formatted != null) {
            // The formatted field is set at most once: either by the builder or later.
            throw new IllegalStateException();
        }
        this.formatted = formatted;
    }

    // Both bounds are exclusive, and inside the window the result is whatever the hardware
    // fingerprint check returns, so null there means valid.
    public final LicenseError validityErrorAt(Instant instant, String fingerprint) {
        if (validFrom.isBefore(instant) && instant.isBefore(expireAfter))
            return HardwareFingerprintFilter.checkHardwareFingerprint(this, fingerprint);

        // With validFrom at t=10 and expireAfter at t=20, instant t=10 gives "License is not yet
        // valid" and t=20 gives the expiration text. A custom expiration message replaces the
        // default only when it is non-null.
        return !validFrom.isBefore(instant)
                ? new LicenseError(LicenseErrorType.WrongValidityPeriod, "License is not yet valid")
                : new LicenseError(LicenseErrorType.WrongValidityPeriod, customExpirationMessage == null
                ? "License expired"
                : customExpirationMessage);
    }

    public final String activeWarningAt(Instant instant) {
        // The warning starts at warnAfter itself: null before that instant, active from it onward,
        // with no upper bound here.
        if (warnAfter == null || warnAfter.isAfter(instant))
            return null;
        // Custom text that is null or only whitespace falls back to the default warning.
        return customWarningMessage == null || customWarningMessage.trim().isEmpty()
                ? "Your license expires soon"
                : customWarningMessage;
    }

    // Stops at the first failing feature in list order and returns its error, and an empty list
    // yields null.
    public final LicenseError checkFeatures(List<AppFeature> features) {
        for (AppFeature feature : features) {
            LicenseError error;
            if ((error = checkFeature(feature)) != null)
                return error;
        }
        return null;
    }

    public final LicenseError checkFeature(AppFeature feature) {
        return checkFeature(feature.getFeatureName(), feature.getFeatureValue(), feature.isRequired());
    }

    // A feature passes when the positive-filter step lets it through and its value does not fully
    // match the pattern stored under "!" plus its name. That step passes when there is no positive
    // pattern and the feature is not required, or when the value fully matches the pattern. For
    // example, filters edition=pro|ent and !edition=ent accept pro, reject ent through the
    // negative filter and reject basic through the positive one.
    public final LicenseError checkFeature(String featureName, String featureValue, boolean required) {
        // positive feature filter
        String pos = featureFilters.get(featureName);
        // A required feature must be granted by a positive filter, and a negative filter alone
        // does not satisfy it.
        if (required && pos == null)
            return new LicenseError(LicenseErrorType.InsufficientCapabilities,
                    "Insufficient license capability, " + featureName + " not supported.");
        try {
            // matches() requires the whole value to match, not a substring. A required feature
            // whose positive pattern fails to compile still passes, since the required test above
            // only checks that a pattern is present.
            if (pos != null && !Pattern.compile(pos).matcher(featureValue).matches())
                return new LicenseError(LicenseErrorType.InsufficientCapabilities,
                        "Insufficient license capability, " + featureName + "=" + featureValue + " not supported.");
        } catch (PatternSyntaxException e) {
            // invalid pattern is ignored
        }

        // negative feature filter
        String neg;
        // Evaluated even after the positive filter passed, so a negative pattern can exclude
        // values that a broad positive pattern allows.
        if ((neg = featureFilters.get("!" + featureName)) != null) {
            try {
                if (Pattern.compile(neg).matcher(featureValue).matches())
                    return new LicenseError(LicenseErrorType.InsufficientCapabilities,
                            "Insufficient license capability, " + featureName + "=" + featureValue + " not supported.");
            } catch (PatternSyntaxException e) {
                // invalid pattern is ignored
            }
        }

        return null;
    }

    @JsonPropertyOrder({"v", "e", "l", "m", "w", "wt", "et", "hw", "f"})
    @JsonPOJOBuilder(withPrefix = "")
    public static class LicenseBuilder {
        // Replaces Lombok's generated setter so the builder still carries the original text, while
        // @JsonIgnore stops a "formatted" JSON key from setting it.
        @JsonIgnore
        public LicenseBuilder formatted(String formatted) {
            this.formatted = formatted;
            return this;
        }
    }
}
