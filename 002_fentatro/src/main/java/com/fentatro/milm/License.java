package com.fentatro.milm;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.fentatro.qc.LicenseChecker;
import com.fentatro.qc.LicenseError;
import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import static com.fentatro.milm.LicenseErrorType.InsufficientCapabilities;
import static com.fentatro.milm.LicenseErrorType.WrongValidityPeriod;

/**
 * License data; checks its validity and features
 */
@Getter
@EqualsAndHashCode
@Builder(builderClassName = "LicenseBuilder")
@JsonPropertyOrder({"v", "e", "l", "m", "w", "wt", "et", "hw", "f"})
@JsonDeserialize(builder = License.LicenseBuilder.class)
public final class License {
    // Keys "v", "e", "l", "m", "w", "wt", "et", "hw" and "f" form the serialized layout; renaming
    // one breaks reading existing licenses.
    @JsonProperty("v")
    @NonNull
    @JsonInclude(JsonInclude.Include.NON_NULL)
    final Instant validFrom;

    @JsonProperty("e")
    @NonNull
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public final Instant expireAfter;

    @JsonProperty("l")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public final String licenseCode;

    @JsonProperty("m")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public final String metricIdentifier;

    @JsonProperty("w")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    final Instant warnAfter;

    @JsonProperty("wt")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    final String customWarningMessage;

    @JsonProperty("et")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    final String customExpirationMessage;

    @JsonProperty("hw")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    final String hwFingerprintFilter;

    // Keys are feature names that the value must fully match; keys prefixed with "!" are patterns
    // the value must not match. Empty maps are left out of JSON.
    @JsonProperty("f")
    @Singular
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    final Map<String, String> featureFilters;

    /**
     * Nullable
     */
    @Getter(AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    @JsonIgnore
    private String formatted;

    // Set once after construction; reading it before setFormatted has run is treated as a
    // programming error.
    public final String getFormatted() {
        if (formatted == null)
            throw new AssertionError();
        return formatted;
    }

    // Write-once: a second call with any value throws, even if the value is the same.
    public final void setFormatted(String formatted) {
        if (this.formatted != null)
            throw new IllegalStateException();
        this.formatted = formatted;
    }

    // Both bounds are exclusive. A time exactly equal to validFrom counts as not yet valid, and
    // exactly equal to expireAfter counts as expired. Only inside the period are the fingerprint
    // and other checks delegated.
    public final LicenseError validityErrorAt(Instant time, String fingerprint) {
        if (validFrom.isBefore(time) && time.isBefore(expireAfter))
            return LicenseChecker.check(this, fingerprint);
        else if (!validFrom.isBefore(time))
            return new LicenseError(WrongValidityPeriod, "License is not yet valid");
        else
            return new LicenseError(WrongValidityPeriod, customExpirationMessage == null
                    ? "License expired"
                    : customExpirationMessage);
    }

    /**
     * Warning message in case the license is nearly expiring
     */
    public final String activeWarningAt(Instant time) {
        // Warns from warnAfter onward, including that instant; a null warnAfter never warns. A
        // blank custom message falls back to the default text.
        if (warnAfter != null && !warnAfter.isAfter(time))
            return customWarningMessage == null || customWarningMessage.trim().isEmpty()
                    ? "Your license expires soon"
                    : customWarningMessage;
        else return null;
    }

    /**
     * Check features of the license if compatible with specified feature set, return error of there
     * some features are incompatible with the license
     */
    public final LicenseError checkFeatures(List<AppFeature> anyFeatures) {
        // Stops at the first incompatible feature; an empty list yields null.
        LicenseError err;
        for (AppFeature f : anyFeatures)
            if ((err = checkFeature(f)) != null)
                return err;
        return null;
    }

    public final LicenseError checkFeature(AppFeature anyFeature) {
        return checkFeature(anyFeature.getFeatureName(), anyFeature.getFeatureValue());
    }

    public final LicenseError checkFeature(String featureName, String featureValue) {
        final String filter;
        // The whole value must match, not just a substring. A filter that is not a valid regex is
        // skipped and imposes no restriction.
        if ((filter = featureFilters.get(featureName)) != null)
            try {
                if (!Pattern.compile(filter).matcher(featureValue).matches())
                    return new LicenseError(InsufficientCapabilities, "Insufficient license capability, "
                            + featureName + "=" + featureValue + " not supported.");
            } catch (PatternSyntaxException ignored) {
            }
        final String negativeFilter;
        // The exclusion pattern is stored under the name with a leading "!", and a full match
        // rejects the value. Both checks must pass; null means allowed.
        if ((negativeFilter = featureFilters.get("!" + featureName)) != null)
            try {
                if (Pattern.compile(negativeFilter).matcher(featureValue).matches())
                    return new LicenseError(InsufficientCapabilities, "Insufficient license capability, "
                            + featureName + "=" + featureValue + " not supported.");
            } catch (PatternSyntaxException ignored) {
            }
        return null;
    }

    // Package-private constructor; instances come only from this method or JSON deserialization.
    public static LicenseBuilder builder() {
        return new LicenseBuilder();
    }

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    @JsonPropertyOrder({"v", "e", "l", "m", "w", "wt", "et", "hw", "f"})
    public static class LicenseBuilder {
        LicenseBuilder() {
        }

        @SuppressWarnings("unused")
        @JsonProperty(value = "v")
        public LicenseBuilder validFrom(@NonNull Instant validFrom) {
            this.validFrom = validFrom;
            return this;
        }

        @SuppressWarnings("unused")
        @JsonProperty(value = "e")
        public LicenseBuilder expireAfter(@NonNull Instant expireAfter) {
            this.expireAfter = expireAfter;
            return this;
        }

        @SuppressWarnings("unused")
        @JsonProperty(value = "l")
        public LicenseBuilder licenseCode(String licenseCode) {
            this.licenseCode = licenseCode;
            return this;
        }

        @SuppressWarnings("unused")
        @JsonProperty(value = "m")
        public LicenseBuilder metricIdentifier(String metricIdentifier) {
            this.metricIdentifier = metricIdentifier;
            return this;
        }

        @SuppressWarnings("unused")
        @JsonProperty(value = "w")
        public LicenseBuilder warnAfter(Instant warnAfter) {
            this.warnAfter = warnAfter;
            return this;
        }

        @SuppressWarnings("unused")
        @JsonProperty(value = "wt")
        public LicenseBuilder customWarningMessage(String customWarningMessage) {
            this.customWarningMessage = customWarningMessage;
            return this;
        }

        @SuppressWarnings("unused")
        @JsonProperty(value = "et")
        public LicenseBuilder customExpirationMessage(String customExpirationMessage) {
            this.customExpirationMessage = customExpirationMessage;
            return this;
        }

        @SuppressWarnings("unused")
        @JsonProperty(value = "hw")
        public LicenseBuilder hwFingerprintFilter(String hwFingerprintFilter) {
            this.hwFingerprintFilter = hwFingerprintFilter;
            return this;
        }

        /**
         * @see License#featureFilters
         */
        public LicenseBuilder featureFilter(String featureName, String pattern) {
            // Keys and values live in parallel lists, so both are created together and always
            // appended in pairs.
            if (this.featureFilters$key == null) {
                this.featureFilters$key = new ArrayList<>();
                this.featureFilters$value = new ArrayList<>();
            }

            this.featureFilters$key.add(featureName);
            this.featureFilters$value.add(pattern);
            return this;
        }

        /**
         * @see License#featureFilters
         */
        @JsonProperty("f")
        public LicenseBuilder featureFilters(Map<? extends String, ? extends String> filters) {
            // Null is rejected, while an empty map adds nothing. Entries are appended to any
            // already added, not replacing them.
            if (filters == null)
                throw new NullPointerException("featureFilters cannot be null");

            if (this.featureFilters$key == null) {
                this.featureFilters$key = new ArrayList<>();
                this.featureFilters$value = new ArrayList<>();
            }

            for (Map.Entry<? extends String, ? extends String> entry : filters.entrySet()) {
                this.featureFilters$key.add(entry.getKey());
                this.featureFilters$value.add(entry.getValue());
            }
            return this;
        }

        /**
         * Clear feature filters
         */
        public LicenseBuilder clearFeatureFilters() {
            // Both lists are emptied together, keeping their pairing; if neither was ever created,
            // nothing happens.
            if (this.featureFilters$key != null) {
                this.featureFilters$key.clear();
                this.featureFilters$value.clear();
            }
            return this;
        }

        @SuppressWarnings("unused")
        @JsonIgnore
        public LicenseBuilder formatted(String formatted) {
            this.formatted = formatted;
            return this;
        }
    }
}
